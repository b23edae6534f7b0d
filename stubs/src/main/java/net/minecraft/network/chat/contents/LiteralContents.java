// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record LiteralContents(String text) implements ComponentContents {
    @Override public String toString() { return "literal{" + text + "}"; }
}
