// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent extends net.minecraftforge.eventbus.api.Event {

    public static class LoggingOut extends net.minecraftforge.client.event.ClientPlayerNetworkEvent {
    }
}
