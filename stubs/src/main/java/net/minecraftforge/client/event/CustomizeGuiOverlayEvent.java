// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

public class CustomizeGuiOverlayEvent extends net.minecraftforge.eventbus.api.Event {

    public static class BossEventProgress extends net.minecraftforge.client.event.CustomizeGuiOverlayEvent {
    }
}
