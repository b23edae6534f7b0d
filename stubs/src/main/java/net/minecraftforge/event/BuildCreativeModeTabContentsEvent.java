// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event;

public class BuildCreativeModeTabContentsEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
}
