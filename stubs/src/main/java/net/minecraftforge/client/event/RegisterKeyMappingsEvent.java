// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;

/** Mods add their key mappings to the options' list. */
public class RegisterKeyMappingsEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) { this.options = options; }
    /**
     * Skips duplicates; Forge appends regardless.
     */
    public void register(KeyMapping key) { if (!options.keyMappings.contains(key)) options.keyMappings.add(key); }
}
