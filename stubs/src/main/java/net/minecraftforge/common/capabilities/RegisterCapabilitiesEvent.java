// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common.capabilities;

/** Mods register the types their capabilities carry. */
public class RegisterCapabilitiesEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
    public RegisterCapabilitiesEvent() {}
    public <T> void register(Class<T> type) { CapabilityManager.get(type.getName(), true); }
}
