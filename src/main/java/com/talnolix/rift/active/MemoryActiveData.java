/*
 * Maps each relic identifier to a fixed Spec of archetype, element, power and cooldown, as a table
 * filled once by the static initializer with fixed entries. The static initializer runs before
 * spec can be called, so every lookup sees the complete table. spec is the only public entry
 * point: identifiers whose m_135827_ value is "ssriftbound" are first looked up by their m_135815_
 * value. Any identifier that misses the table gets a Spec built from a hash of its full string
 * form, so callers always receive a non-null Spec for a non-null id.
 */
package com.talnolix.rift.active;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Per-relic kit blueprints. Each Memory's active is described by an
 * ARCHETYPE x ELEMENT x power x cooldown spec, keyed by the relic's item path.
 */
public final class MemoryActiveData {

    /** One relic's kit blueprint. */
    public record Spec(String arch, String elem, double power, double cd) {}

    /**
     * Keyed by the bare m_135815_ string with no namespace, so the same path under another
     * namespace never reaches this table. It is private and written only through add from the
     * static initializer below, so after class initialization its contents do not change.
     */
    private static final Map<String, Spec> TABLE = new HashMap<>();

    /**
     * Wraps the four values in a Spec and stores it under path; HashMap.put replaces any earlier
     * entry, so if two add lines ever used the same path the later one would win silently. Nothing
     * here checks that arch or elem appear in ARCHS or ELEMS.
     */
    private static void add(String path, String arch, String elem, double power, double cd) { TABLE.put(path, new Spec(arch, elem, power, cd)); }

    static {
        // Each line fixes one relic's blueprint; for example abyssal_greatblade resolves to
        // archetype cleave, element shadow, power 1.14 and cooldown 0.9. These listed values are
        // returned as they are; only unlisted ids fall back to 1.0 power and 1.0 cooldown.
        add("abyssal_greatblade", "cleave", "shadow", 1.14, 0.9);
        add("acolyte_rosary", "mend", "arcane", 0.96, 0.9);
        add("aldervanes_antlers", "rally", "blood", 1.16, 1.05);
        add("animated_gauntlet", "quake", "fire", 1.02, 0.95);
        add("anvil_kings_hammer", "brand", "venom", 1.16, 0.95);
        add("argent_looking_glass", "pounce", "radiant", 1.12, 0.9);
        add("ashwyrms_fang", "pounce", "fire", 1.10, 1.05);
        add("beast_relic", "arc", "blood", 1.13, 1.00);
        add("blood_moon_locket", "mend", "blood", 1.10, 0.95);
        add("bone_knights_edge", "rush", "shadow", 1.15, 1.05);
        add("briar_fang", "pounce", "blood", 0.99, 1.10);
        add("brimstone_sigil", "lance", "fire", 1.17, 1.00);
        add("brood_heart", "mend", "venom", 1.21, 0.95);
        add("carriers_vial", "rally", "venom", 1.05, 0.95);
        add("charm_abysswalker", "vanish", "shadow", 1.05, 1.10);
        add("charm_adam_smasher", "snare", "fire", 1.00, 0.95);
        add("charm_argent_emperor", "tether", "radiant", 1.05, 1.10);
        add("charm_arthur_morgan", "stasis", "radiant", 0.95, 0.90);
        add("charm_astarion", "windfall", "gale", 1.05, 0.90);
        add("charm_beast_monarch", "siphon", "blood", 1.17, 1.10);
        add("charm_beast_speaker", "leap", "blood", 1.03, 0.95);
        add("charm_blood_weaver", "snare", "blood", 1.02, 1.00);
        add("charm_brooke_augustine", "nova", "radiant", 1.05, 0.95);
        add("charm_chain_warden", "tether", "storm", 1.05, 0.95);
        add("charm_chronarch", "barrage", "fire", 0.96, 1.00);
        add("charm_clive", "purge", "venom", 1.01, 1.00);
        add("charm_cloud", "rally", "storm", 1.05, 0.95);
        add("charm_conduit", "stasis", "storm", 1.03, 0.95);
        add("charm_crystal_sorcerer", "rush", "frost", 1.04, 1.00);
        add("charm_cuphead", "blink", "blood", 1.04, 1.00);
        add("charm_dante", "flash", "radiant", 1.04, 0.95);
        add("charm_demon_monarch", "blink", "stone", 1.17, 1.05);
        add("charm_destruction_monarch", "rush", "storm", 1.18, 1.00);
        add("charm_dragonslayer", "frenzy", "fire", 1.01, 0.95);
        add("charm_eclipse_sovereign", "pounce", "shadow", 1.04, 0.90);
        add("charm_ember_heart", "mend", "fire", 1.03, 1.05);
        add("charm_envy", "blight", "fire", 0.95, 0.90);
        add("charm_ethan_winters", "flash", "frost", 0.99, 1.05);
        add("charm_eugene_sims", "tether", "gale", 0.96, 1.00);
        add("charm_first_of_the_dead", "blink", "frost", 1.02, 0.95);
        add("charm_frenzy_herald", "blight", "blood", 0.98, 0.90);
        add("charm_frost_monarch", "cleave", "frost", 1.12, 1.05);
        add("charm_ganondorf", "cleave", "radiant", 1.03, 1.05);
        add("charm_gluttony", "rush", "gale", 1.02, 0.95);
        // The string gale appears both as an archetype here and as an element elsewhere; the two
        // positions in Spec are separate fields, so arch "gale" and elem "gale" are independent
        // values.
        add("charm_gravecaller", "gale", "shadow", 1.04, 1.00);
        add("charm_greed", "rush", "arcane", 1.05, 0.95);
        add("charm_han_sooyoung", "retaliate", "gale", 0.99, 0.95);
        add("charm_hank_daughtry", "mend", "gale", 0.96, 0.95);
        add("charm_hellbreaker", "stasis", "fire", 1.05, 1.10);
        add("charm_henry_stickmin", "tide", "shadow", 1.03, 1.05);
        add("charm_hornet", "nova", "gale", 1.01, 1.00);
        add("charm_iron_oath", "windfall", "stone", 0.95, 1.05);
        add("charm_isaac", "snare", "stone", 1.01, 1.00);
        add("charm_john_doe", "stasis", "venom", 0.96, 0.95);
        add("charm_johnny_silverhand", "purge", "radiant", 1.04, 0.90);
        add("charm_kim_dokja", "frenzy", "frost", 0.98, 1.00);
        add("charm_kira", "windfall", "shadow", 1.03, 1.00);
        add("charm_knight_hollow", "nova", "shadow", 1.03, 1.00);
        add("charm_knuckles", "leap", "stone", 0.97, 0.95);
        add("charm_kratos", "leap", "fire", 0.97, 1.00);
        add("charm_kris", "purge", "shadow", 1.00, 0.95);
        add("charm_kyle_crane", "brand", "stone", 1.01, 1.05);
        add("charm_leon_kennedy", "blight", "storm", 0.98, 0.95);
        add("charm_light_avarice", "snare", "frost", 0.97, 1.10);
        add("charm_light_bringer", "rush", "radiant", 1.03, 1.05);
        add("charm_light_compassion", "blight", "radiant", 0.95, 1.10);
        add("charm_light_death", "aegis", "shadow", 0.96, 1.05);
        add("charm_light_fear", "frenzy", "radiant", 1.04, 1.00);
        add("charm_light_hope", "vanish", "radiant", 0.95, 0.95);
        add("charm_light_life", "barrage", "radiant", 1.00, 0.90);
        add("charm_light_love", "blink", "radiant", 0.97, 1.00);
        add("charm_light_rage", "windfall", "radiant", 0.97, 1.00);
        add("charm_light_will", "siphon", "radiant", 1.02, 1.00);
        add("charm_link", "windfall", "venom", 0.96, 1.10);
        add("charm_lord_of_cinder", "rally", "fire", 1.00, 1.10);
        add("charm_luigi", "tide", "frost", 0.95, 0.90);
        add("charm_lust", "flash", "blood", 0.99, 1.00);
        add("charm_mario", "rush", "fire", 0.97, 0.90);
        add("charm_meat_boy", "tide", "blood", 0.96, 1.10);
        add("charm_memory_crafter", "barrage", "arcane", 1.00, 1.00);
        add("charm_nero", "retaliate", "fire", 0.95, 1.05);
        add("charm_overgeared", "pounce", "arcane", 0.96, 1.00);
        add("charm_parappa", "aegis", "blood", 1.04, 0.90);
        add("charm_plague_monarch", "tide", "venom", 1.17, 1.00);
        add("charm_pride", "aegis", "venom", 0.98, 1.05);
        add("charm_reflection", "flash", "arcane", 1.00, 0.95);
        add("charm_ren_amamiya", "leap", "gale", 0.97, 0.95);
        add("charm_rift_walker", "stasis", "blood", 1.04, 0.90);
        add("charm_sackboy", "cleave", "venom", 0.95, 1.00);
        add("charm_sekiro", "tether", "stone", 0.95, 0.90);
        add("charm_sephiroth", "blink", "venom", 0.95, 1.10);
        add("charm_shadow_hedgehog", "barrage", "shadow", 1.05, 0.90);
        add("charm_shadow_monarch", "leap", "shadow", 1.17, 1.05);
        add("charm_shadow_slave", "tether", "shadow", 0.99, 1.10);
        add("charm_shadow_walker", "reap", "shadow", 1.04, 0.90);
        add("charm_sifu", "rally", "shadow", 0.96, 0.90);
        add("charm_singularity", "nova", "blood", 0.97, 1.05);
        add("charm_siphon", "tether", "venom", 0.97, 1.00);
        add("charm_six", "vanish", "arcane", 1.00, 1.10);
        add("charm_skul", "reap", "gale", 1.03, 0.90);
        add("charm_sloth", "blight", "arcane", 0.99, 0.90);
        add("charm_sly_cooper", "arc", "fire", 1.02, 1.05);
        add("charm_sonic", "tide", "fire", 1.02, 0.90);
        add("charm_soul_reaper", "retaliate", "storm", 1.04, 1.10);
        add("charm_spiderman", "tether", "frost", 0.97, 1.05);
        add("charm_stone_monarch", "rally", "stone", 1.17, 1.10);
        add("charm_swiftness", "reap", "radiant", 1.00, 1.05);
        add("charm_tarnished", "snare", "radiant", 1.04, 1.00);
        add("charm_tidecaller", "pounce", "venom", 1.01, 0.90);
        add("charm_traveler", "lance", "radiant", 0.96, 0.95);
        add("charm_unkindled_ash", "bulwark", "fire", 1.00, 0.95);
        add("charm_v1", "mend", "frost", 0.95, 0.90);
        add("charm_v_merc", "brand", "blood", 1.02, 1.00);
        add("charm_vault_dweller", "pounce", "gale", 1.03, 1.00);
        add("charm_vergil", "windfall", "fire", 0.99, 1.10);
        add("charm_vermilion_emperor", "gale", "fire", 0.99, 1.10);
        add("charm_wrath", "tide", "storm", 1.05, 1.00);
        add("charm_wukong", "siphon", "fire", 1.01, 1.05);
        add("charm_yoo_joonghyuk", "quake", "radiant", 1.03, 1.05);
        add("charm_yu_boxer", "vortex", "storm", 0.99, 1.00);
        add("charm_yugi_moto", "leap", "radiant", 1.02, 1.05);
        add("charm_zelda", "bulwark", "blood", 1.05, 0.90);
        // Another entry using gale as its archetype rather than as its element, combined here with
        // the radiant element.
        add("cherub_wing", "gale", "radiant", 1.04, 0.95);
        add("choir_feather", "tide", "radiant", 1.21, 0.95);
        add("choir_knights_blade", "flash", "shadow", 1.10, 0.90);
        add("cinder_regents_brand", "purge", "fire", 1.10, 1.10);
        add("colossus_knucklebone", "quake", "stone", 1.02, 1.05);
        add("dawn_ember", "vortex", "fire", 1.09, 0.95);
        add("delvers_lamp", "rush", "blood", 1.00, 0.95);
        add("demon_relic", "retaliate", "blood", 1.18, 1.10);
        add("destruction_relic", "barrage", "venom", 1.17, 1.10);
        add("detention_slip", "brand", "shadow", 1.03, 1.05);
        add("drake_scale", "bulwark", "stone", 1.01, 0.95);
        add("drone_stinger", "arc", "venom", 1.04, 1.05);
        add("dusk_veil", "blink", "shadow", 1.02, 0.90);
        add("ember_cleaver", "cleave", "fire", 0.96, 0.90);
        add("forgeheart_core", "flash", "fire", 1.12, 1.00);
        add("frost_relic", "stasis", "frost", 1.17, 0.90);
        add("gemheart_diadem", "mend", "radiant", 1.18, 0.95);
        add("gloaming_fang", "siphon", "shadow", 1.01, 1.00);
        add("halo_guards_lance", "bulwark", "radiant", 1.18, 1.05);
        add("headmasters_ferule", "vortex", "arcane", 1.14, 1.05);
        add("heart_of_the_grove", "purge", "blood", 1.10, 1.05);
        add("heart_of_winter", "rally", "frost", 1.13, 0.95);
        add("herald_horn", "flash", "gale", 0.98, 0.95);
        add("hoard_crown", "aegis", "radiant", 1.16, 1.00);
        add("hollow_crown", "bulwark", "shadow", 1.13, 1.05);
        add("hollow_fang", "arc", "shadow", 1.09, 1.05);
        add("honor_roll_pin", "lance", "shadow", 1.16, 0.90);
        add("hoplites_spear", "lance", "stone", 1.14, 1.00);
        add("huntmasters_antlers", "frenzy", "blood", 1.14, 0.95);
        add("imp_horn", "nova", "fire", 1.01, 1.00);
        add("ironfall_marshals_mace", "cleave", "stone", 1.15, 0.90);
        add("ironfall_oath_charm", "mend", "stone", 1.09, 1.00);
        add("knights_black_oath", "blight", "shadow", 1.18, 1.05);
        add("mothers_cinder", "reap", "fire", 1.13, 1.10);
        // orbit appears as an archetype only in the table: it is not in ARCHS, so the hash
        // fallback can never produce it and only this listed relic gets it.
        add("orbiting_aegis", "orbit", "radiant", 1.16, 1.00);
        add("pearl_of_the_deep", "rally", "radiant", 1.17, 0.90);
        add("penitents_chain", "vortex", "gale", 0.99, 0.90);
        add("pit_brutes_maul", "quake", "venom", 1.17, 0.90);
        add("pit_lords_cleaver", "aegis", "fire", 1.18, 1.05);
        add("plague_relic", "flash", "venom", 1.13, 1.00);
        add("prism_shard", "arc", "radiant", 0.97, 1.10);
        add("pyre_staff", "brand", "fire", 0.98, 1.05);
        add("queens_shard", "arc", "gale", 1.10, 1.00);
        add("reflections_edge", "cleave", "arcane", 1.15, 1.10);
        add("regents_icebrand", "blink", "fire", 1.17, 1.00);
        add("regents_signet", "bulwark", "arcane", 1.12, 1.05);
        add("reliquary_censer", "lance", "arcane", 1.09, 0.90);
        add("rift_anchor", "retaliate", "stone", 1.10, 0.90);
        add("rift_tyrants_edge", "vanish", "fire", 1.15, 0.95);
        add("rotwake_seal", "gale", "venom", 1.15, 1.05);
        add("seam_ripper", "stasis", "shadow", 1.00, 1.10);
        add("seers_lens", "arc", "arcane", 1.04, 1.10);
        add("sentinels_sigil", "nova", "arcane", 0.98, 0.90);
        add("sepulchral_crown", "mend", "shadow", 1.14, 0.90);
        add("seraphs_halo", "brand", "radiant", 1.18, 1.10);
        add("shadow_relic", "vortex", "shadow", 1.12, 1.00);
        add("shadows_hook", "snare", "shadow", 1.15, 1.10);
        add("shard_fang", "barrage", "blood", 1.02, 1.10);
        add("shard_prism", "retaliate", "radiant", 0.99, 1.10);
        add("siren_pearl", "windfall", "blood", 1.04, 0.90);
        add("sires_signet", "aegis", "arcane", 1.13, 1.05);
        add("sovereigns_edict", "purge", "stone", 1.20, 1.05);
        add("sovereigns_talon", "vanish", "blood", 1.17, 1.00);
        add("spore_sac", "rush", "venom", 1.00, 1.00);
        add("stalker_fang", "frenzy", "shadow", 1.00, 1.10);
        add("stalker_glass_fang", "retaliate", "shadow", 0.96, 0.90);
        add("stone_relic", "blight", "stone", 1.18, 1.10);
        add("suns_crown", "vortex", "radiant", 1.17, 0.90);
        add("tether_chain", "snare", "gale", 1.09, 1.05);
        add("thorn_pelt", "frenzy", "gale", 0.97, 1.00);
        add("tidelords_trident", "lance", "venom", 1.20, 1.00);
        add("umbral_cloak_pin", "quake", "shadow", 1.18, 1.05);
        add("valmorrows_fang", "quake", "blood", 1.21, 0.90);
        add("veil_lantern", "tether", "fire", 1.18, 1.00);
        add("wildhunt_horn", "blight", "gale", 1.09, 1.00);
        // This is the last table entry; everything from here on in the class concerns the hash
        // fallback used when a lookup misses.
        add("wraiths_breath", "brand", "frost", 0.96, 1.05);
    }

    /**
     * Candidate archetypes for the hash fallback, indexed by h % ARCHS.length. Reordering, adding
     * or removing entries changes which archetype every unlisted id resolves to, because the index
     * is positional. There are thirty entries, so the archetype index runs from 0 to 29.
     */
    private static final String[] ARCHS = {"rush", "blink", "nova", "lance", "bulwark", "mend", "leap", "snare", "frenzy", "siphon", "vanish", "quake", "arc", "vortex", "aegis", "brand", "purge", "rally", "blight", "flash", "gale", "tide", "windfall", "reap", "stasis", "cleave", "barrage", "retaliate", "pounce", "tether"};
    /**
     * Candidate elements for the hash fallback, indexed by (h / 31) % ELEMS.length with ten
     * entries. As with ARCHS, the mapping from an id to an element depends on this exact order, so
     * edits here reassign elements for every unlisted id.
     */
    private static final String[] ELEMS = {"fire", "frost", "storm", "shadow", "radiant", "venom", "gale", "stone", "blood", "arcane"};

    /**
     * Private constructor keeps the class as a static-only holder; no instances exist.
     */
    private MemoryActiveData() {}

    /** Blueprint for a relic; deterministic hash fallback for any uncovered id. */
    public static Spec spec(ResourceLocation id) {
        // The literal is written first so that a null result from m_135827_ compares as false
        // instead of throwing. Identifiers in any other namespace skip the table entirely and go
        // straight to the hash fallback, even if their m_135815_ value matches a table key.
        if ("ssriftbound".equals(id.m_135827_())) {
            // A miss returns null from the map, which falls through to the hash fallback below
            // rather than failing.
            Spec s = TABLE.get(id.m_135815_());
            if (s != null) return s;
        }
        // Masking with 0x7fffffff clears the sign bit, so h is never negative and the modulo
        // indexes below stay in range. Math.abs would not do this for Integer.MIN_VALUE, whose
        // absolute value is still negative. String.hashCode is defined by the language from the
        // characters, so the same identifier string yields the same Spec on every run.
        int h = id.toString().hashCode() & 0x7fffffff;
        // Archetype and element come from different parts of h: the element uses h divided by 31
        // so it does not simply track the archetype index. Worked example: h = 1000 gives
        // ARCHS[1000 % 30 = 10] = "vanish" and ELEMS[(1000 / 31 = 32) % 10 = 2] = "storm". A new
        // Spec is created on every call, so repeated lookups are equal by record equality but are
        // not the same object.
        return new Spec(ARCHS[h % ARCHS.length], ELEMS[(h / 31) % ELEMS.length], 1.0, 1.0);
    }
}
