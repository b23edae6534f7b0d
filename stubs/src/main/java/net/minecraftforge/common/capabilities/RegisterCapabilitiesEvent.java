// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common.capabilities;

public class RegisterCapabilitiesEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
}
