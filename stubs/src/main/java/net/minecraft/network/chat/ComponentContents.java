// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.chat;

/** What a component holds before its siblings: literal text, a translation key, a key binding. */
public interface ComponentContents {
    ComponentContents f_237124_ = new ComponentContents() {                           // EMPTY
        @Override public String toString() { return "empty"; }
    };
}
