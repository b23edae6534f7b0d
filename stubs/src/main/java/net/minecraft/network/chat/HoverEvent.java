// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.chat;

public class HoverEvent {

    public static class Action<T> {
    }
}
