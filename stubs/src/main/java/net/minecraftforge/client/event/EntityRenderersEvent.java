// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

public class EntityRenderersEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {

    public static class AddLayers extends net.minecraftforge.client.event.EntityRenderersEvent {
    }

    public static class RegisterLayerDefinitions extends net.minecraftforge.client.event.EntityRenderersEvent {
    }

    public static class RegisterRenderers extends net.minecraftforge.client.event.EntityRenderersEvent {
    }
}
