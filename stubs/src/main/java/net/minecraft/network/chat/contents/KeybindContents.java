// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record KeybindContents(String name) implements ComponentContents {
    public String m_237521_() { return name; }                                            // getName
    @Override public String toString() { return "keybind{" + name + "}"; }
}
