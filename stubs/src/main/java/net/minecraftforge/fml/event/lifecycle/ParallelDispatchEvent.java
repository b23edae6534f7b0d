// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.fml.event.lifecycle;

public class ParallelDispatchEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
}
