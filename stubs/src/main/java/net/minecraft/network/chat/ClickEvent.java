// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.chat;

public class ClickEvent {

    public enum Action {
        RUN_COMMAND, SUGGEST_COMMAND;
    }
}
