// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.fml.event.config;

public class ModConfigEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {

    public static class Loading extends net.minecraftforge.fml.event.config.ModConfigEvent {
    }
}
