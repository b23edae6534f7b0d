// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.fml.event.config;

import net.minecraftforge.fml.config.ModConfig;

public class ModConfigEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
    private final ModConfig config;
    ModConfigEvent(ModConfig config) { this.config = config; }
    public ModConfig getConfig() { return config; }

    public static class Loading extends ModConfigEvent {
        public Loading(ModConfig config) { super(config); }
    }
    public static class Reloading extends ModConfigEvent {
        public Reloading(ModConfig config) { super(config); }
    }
    public static class Unloading extends ModConfigEvent {
        public Unloading(ModConfig config) { super(config); }
    }
}
