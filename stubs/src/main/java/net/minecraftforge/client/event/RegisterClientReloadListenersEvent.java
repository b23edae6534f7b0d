// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

public class RegisterClientReloadListenersEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
}
