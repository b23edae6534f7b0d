// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** A player sent a chat message; cancelling drops it, setMessage changes what is broadcast. */
@net.minecraftforge.eventbus.api.Cancelable
public class ServerChatEvent extends net.minecraftforge.eventbus.api.Event {
    private final ServerPlayer player;
    private final String username, rawText;
    private Component message;
    public ServerChatEvent(ServerPlayer player, String rawText, Component message) {
        this.player = player;
        this.username = player.m_36316_().getName();
        this.rawText = rawText;
        this.message = message;
    }
    public ServerPlayer getPlayer() { return player; }
    public String getUsername() { return username; }
    public String getRawText() { return rawText; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
}
