// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

public class ViewportEvent extends net.minecraftforge.eventbus.api.Event {

    public static class ComputeCameraAngles extends net.minecraftforge.client.event.ViewportEvent {
    }

    public static class ComputeFogColor extends net.minecraftforge.client.event.ViewportEvent {
    }

    public static class RenderFog extends net.minecraftforge.client.event.ViewportEvent {
    }
}
