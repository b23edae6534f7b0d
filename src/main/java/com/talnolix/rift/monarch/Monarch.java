/*
 * Fixes the seven Monarchs, each with a string key and a colour int. Every id is built by adding a
 * suffix to the key and passing it to Riftbound.id, and lookups map an aspect id or a key back to
 * its constant.
 */
package com.talnolix.rift.monarch;

import com.talnolix.rift.Riftbound;

import net.minecraft.resources.ResourceLocation;

/**
 * The Monarchs. Each derives its aspect, echo and relic ids from its key.
 */
public enum Monarch {

    FROST("frost", 0x9FE8FF),
    BEAST("beast", 0xC8923A),
    PLAGUE("plague", 0x8FD13A),
    STONE("stone", 0x9A9488),
    DESTRUCTION("destruction", 0xFF4A2B),
    SHADOW("shadow", 0x8A5CFF),
    DEMON("demon", 0xD1243C);

    /**
     * Must stay unique, because byKey and byAspect return the first match and the command offers
     * these keys as suggestions.
     */
    public final String key;
    public final int color;

    Monarch(String key, int color) {
        this.key = key;
        this.color = color;
    }

    /**
     * FROST gives the id for "frost_monarch"; echo and relic follow the same pattern.
     */
    public ResourceLocation aspect() {
        return Riftbound.id(key + "_monarch");
    }

    public ResourceLocation echo() {
        return Riftbound.id(key + "_echo");
    }

    public ResourceLocation relic() {
        return Riftbound.id(key + "_relic");
    }

    /**
     * The five ability keys of this Monarch's kit, in slot order.
     */
    public String[] abilities() {
        // Returns a fresh five-element array on each call, so callers may change it. The switch
        // covers every constant, so a new constant will not compile until its kit is listed here.
        return switch (this) {
            case FROST -> new String[]{"frost_lance", "glacial_field", "rime_mantle",
                    "ice_prison", "absolute_zero"};
            case BEAST -> new String[]{"savage_pounce", "rending_roar", "predators_sense",
                    "blood_frenzy", "monarchs_rampage"};
            case PLAGUE -> new String[]{"venom_spit", "miasma", "contagion",
                    "carrion_mend", "pandemic"};
            case STONE -> new String[]{"earthen_spike", "granite_skin", "tremor",
                    "bulwark", "mountains_wrath"};
            case DESTRUCTION -> new String[]{"shatter_strike", "cataclysm_wave", "ruin_mark",
                    "ruinous_burst", "annihilation"};
            case SHADOW -> new String[]{"shadow_step", "shadow_bind", "sovereigns_cloak",
                    "arise", "sovereigns_domain"};
            case DEMON -> new String[]{"hellfire_lash", "dread_gaze", "blood_pact",
                    "hellgate", "abyssal_judgement"};
        };
    }

    /**
     * Searches all constants in order and returns null for an id that matches none, so callers
     * must check the result.
     */
    public static Monarch byAspect(ResourceLocation id) {
        for (Monarch m : values()) {
            if (m.aspect().equals(id)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match, so "Frost" returns null.
     */
    public static Monarch byKey(String key) {
        for (Monarch m : values()) {
            if (m.key.equals(key)) {
                return m;
            }
        }
        return null;
    }
}
