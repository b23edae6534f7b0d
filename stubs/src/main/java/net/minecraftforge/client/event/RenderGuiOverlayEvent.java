// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

public class RenderGuiOverlayEvent extends net.minecraftforge.eventbus.api.Event {

    public static class Pre extends net.minecraftforge.client.event.RenderGuiOverlayEvent {
    }
}
