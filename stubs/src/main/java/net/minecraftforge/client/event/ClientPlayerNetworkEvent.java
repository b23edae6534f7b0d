// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;

public class ClientPlayerNetworkEvent extends net.minecraftforge.eventbus.api.Event {
    private final MultiPlayerGameMode multiPlayerGameMode;
    private final LocalPlayer player;

    public ClientPlayerNetworkEvent(MultiPlayerGameMode multiPlayerGameMode, LocalPlayer player) { this.multiPlayerGameMode = multiPlayerGameMode; this.player = player; }
    public MultiPlayerGameMode getMultiPlayerGameMode() { return multiPlayerGameMode; }
    public LocalPlayer getPlayer() { return player; }

    /** The client leaves the world. */
    public static class LoggingOut extends net.minecraftforge.client.event.ClientPlayerNetworkEvent {
        public LoggingOut(MultiPlayerGameMode multiPlayerGameMode, LocalPlayer player) { super(multiPlayerGameMode, player); }
    }
}
