// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    private final float range;
    private final boolean newSystem;

    private SoundEvent(ResourceLocation location, float range, boolean newSystem) { this.location = location; this.range = range; this.newSystem = newSystem; }
    public static SoundEvent m_262824_(ResourceLocation id) { return new SoundEvent(id, 16.0F, false); }          // variable range
    public static SoundEvent m_263226_(ResourceLocation id, float range) { return new SoundEvent(id, range, true); } // fixed range
    public ResourceLocation m_11660_() { return location; }
    public float m_215668_(float volume) { return newSystem ? range : volume > 1.0F ? 16.0F * volume : 16.0F; } // audible range
    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
