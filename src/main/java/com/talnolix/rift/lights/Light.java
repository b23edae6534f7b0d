package com.talnolix.rift.lights;

import com.talnolix.rift.Riftbound;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;

/** The Lights. Each has a key, a colour and a particle; the aspect id, the form name and the ability keys all
 *  derive from there. */
public enum Light {
    /**
     * The key feeds the aspect id and form name ("will" becomes "light_will"), so renaming one
     * changes saved and synced ids.
     */
    WILL("will", 0x2FD65A, ParticleTypes.f_123748_),
    FEAR("fear", 0xE8D22E, ParticleTypes.f_175828_),
    RAGE("rage", 0xE02B2B, ParticleTypes.f_123744_),
    HOPE("hope", 0x3E8BFF, ParticleTypes.f_175827_),
    COMPASSION("compassion", 0x6C4BC8, ParticleTypes.f_123809_),
    LOVE("love", 0xE05FC8, ParticleTypes.f_123750_),
    AVARICE("avarice", 0xF08A24, ParticleTypes.f_175829_),
    LIFE("life", 0xF2F2F2, ParticleTypes.f_123749_),
    DEATH("death", 0x4A4A52, ParticleTypes.f_123746_);

    public final String key;
    public final int color;
    public final ParticleOptions fx;

    Light(String key, int color, ParticleOptions fx) {
        this.key = key;
        this.color = color;
        this.fx = fx;
    }

    /**
     * Builds a new ResourceLocation on each call; byAspect compares by equals, so identity does
     * not matter.
     */
    public ResourceLocation aspect() {
        return Riftbound.id("light_" + key);
    }

    /** The form name for this Light. */
    public String formName() {
        return "light_" + key;
    }

    /** The ability keys, in slot order. */
    public String[] abilities() {
        // Depends on LightTable.SPECS holding an entry for every Light; a missing one would throw
        // here.
        Spec[] specs = LightTable.SPECS.get(this);
        String[] out = new String[specs.length];
        for (int i = 0; i < specs.length; i++) out[i] = specs[i].key;
        return out;
    }

    /**
     * Linear scan over the nine values; returns null for an id that is not a Light aspect.
     */
    public static Light byAspect(ResourceLocation id) {
        for (Light l : values()) if (l.aspect().equals(id)) return l;
        return null;
    }
}
