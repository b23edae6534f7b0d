/*
 * Enumerates the five equippable souls, each carrying an id, a form name and an int color. The id
 * becomes an aspect ResourceLocation through Riftbound.id, and byAspect reverses that mapping by
 * scanning every constant.
 */
package com.talnolix.rift.souls;

import com.talnolix.rift.Riftbound;

import net.minecraft.resources.ResourceLocation;

/** "Classes" = equippable souls. Each one is a full Aspect and its corrupted form its own Void Shape. */
public enum Souls {
    ABYSSWALKER("abysswalker", "abyss", 0x6A2FA8),
    DRAGONSLAYER("dragonslayer", "lightning", 0xF2D24A),
    CRYSTAL_SORCERER("crystal_sorcerer", "crystal", 0x7FD6E8),
    FIRST_OF_THE_DEAD("first_of_the_dead", "death", 0x6E8B74),
    LORD_OF_CINDER("lord_of_cinder", "cinder", 0xFF8A2B);

    public final String id;
    /**
     * Used only by formName. For example, ABYSSWALKER's "abyss" yields "souls_abyss".
     */
    public final String form;
    public final int color;

    Souls(String id, String form, int color) {
        this.id = id;
        this.form = form;
        this.color = color;
    }

    public ResourceLocation aspect() { return Riftbound.id(id); }

    /** Name of this soul's corrupted-form Void Shape. */
    public String formName() { return "souls_" + form; }

    /** The five signature ability keys. */
    public String[] abilities() {
        // The switch covers every constant with no default, so adding a soul without a case here
        // fails to compile. A fresh array is built on each call, so a caller that changes it
        // affects no other caller.
        return switch (this) {
            case ABYSSWALKER -> new String[]{"abyss_lunge", "greatshield_stance", "wolf_knights_vow", "abyssal_greatsword", "abyssal_eruption"};
            case DRAGONSLAYER -> new String[]{"lightning_spear", "thunder_leap", "storm_guard", "dragon_hunt", "lightning_storm"};
            case CRYSTAL_SORCERER -> new String[]{"soulmass", "crystal_lance", "crystal_ward", "soul_drain", "rain_of_crystal"};
            case FIRST_OF_THE_DEAD -> new String[]{"grave_wave", "miasma_of_death", "bone_ward", "grave_hands", "lord_of_the_grave"};
            case LORD_OF_CINDER -> new String[]{"cinder_cleave", "kindle", "lords_ward", "firestorm", "age_of_fire"};
        };
    }

    public static Souls byAspect(ResourceLocation id) {
        // Returns null instead of throwing when no soul matches, and a null id also ends up here.
        // Each call to aspect() builds a new ResourceLocation, so the comparison relies on equals
        // rather than identity.
        for (Souls s : values()) if (s.aspect().equals(id)) return s;
        return null;
    }
}
