// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

public class RegisterColorHandlersEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {

    public static class Block extends net.minecraftforge.client.event.RegisterColorHandlersEvent {
    }

    public static class Item extends net.minecraftforge.client.event.RegisterColorHandlersEvent {
    }
}
