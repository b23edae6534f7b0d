// Stand-in for Mojang's brigadier: only the members this mod calls.
package com.mojang.brigadier;

public class LiteralMessage implements Message {
    private final String text;
    public LiteralMessage(String text) { this.text = text; }
    @Override public String getString() { return text; }
    @Override public String toString() { return text; }
}
