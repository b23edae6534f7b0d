/*
 * Keeps the True-Name catalog as immutable record tables: forty story names in STORY, each pairing
 * a home region with one buff row and one debuff row, and ALL, which puts the feat names from
 * FeatNameData after them. byId resolves a name by a linear scan of ALL. Each Name builds its four
 * translation keys from its id on every call, so renaming an id changes every key it yields.
 * List.of and Stream.toList both return unmodifiable lists, and the records' fields are final, so
 * the tables cannot be altered at run time.
 */
package com.talnolix.rift.story;

import java.util.List;
import java.util.stream.Stream;

/**
 * The data tables of the True-Name catalog: keys and effect rows, and nothing else.
 *
 * <p>An {@link Fx} is a kind ({@code attr}, {@code taken} or {@code dealt}), a key (an
 * attribute, damage type or target group), an amount, an op ({@code add} or {@code base})
 * and a condition under which it applies.
 */
public final class TrueNameData {

    /**
     * Across the STORY rows, cond takes one of none, low_hp, sky, underground, night, day, sneak
     * or wet, and op is either add or base. Every attr amount in a buff is positive and every attr
     * amount in a debuff is negative, for example armor +3.0 against movement_speed -0.08 for
     * ironbound. Rows of kind taken sit below 1 in buffs (0.4 to 0.8) and above 1 in debuffs (1.2
     * to 1.5), and the only dealt rows are buffs at 1.25. A new row that breaks these patterns
     * would be the first of its kind in the table.
     */
    public record Fx(String kind, String key, double amount, String op, String cond) {}

    /** A True Name with its home region, its buff and its debuff. */
    public record Name(String id, String home, Fx buff, Fx debuff) {
        /**
         * The four keys share the prefix ssriftbound.truename. followed by the id; lore, buff and
         * debuff add a suffix. For id ironbound they are ssriftbound.truename.ironbound, then
         * .lore, .buff and .debuff appended to it. No key is stored, so each call builds a new
         * string.
         */
        public String nameKey()   { return "ssriftbound.truename." + id; }
        public String loreKey()   { return "ssriftbound.truename." + id + ".lore"; }
        public String buffKey()   { return "ssriftbound.truename." + id + ".buff"; }
        public String debuffKey() { return "ssriftbound.truename." + id + ".debuff"; }
    }

    /** The True Names earned through story chapters, two per home region. */
    public static final List<Name> STORY = List.of(
            new Name("ironbound", "ironfall_front",
                    new Fx("attr", "armor", 3.0, "add", "none"), new Fx("attr", "movement_speed", -0.08, "base", "none")),
            new Name("unbroken_roll", "ironfall_front",
                    new Fx("attr", "knockback_resistance", 0.3, "add", "none"), new Fx("attr", "attack_speed", -0.10, "base", "none")),
            new Name("hivemind", "brood_hive",
                    new Fx("attr", "attack_speed", 0.12, "base", "none"), new Fx("attr", "max_health", -4.0, "add", "none")),
            new Name("patient_chitin", "brood_hive",
                    new Fx("taken", "projectile", 0.8, "add", "none"), new Fx("taken", "fire", 1.2, "add", "none")),
            new Name("seamwalker", "the_rift",
                    new Fx("attr", "movement_speed", 0.10, "base", "none"), new Fx("taken", "fall", 1.3, "add", "none")),
            new Name("tyrants_wound", "the_rift",
                    new Fx("attr", "attack_damage", 2.0, "add", "low_hp"), new Fx("attr", "armor", -2.0, "add", "none")),
            new Name("long_chase", "wildhunt_reach",
                    new Fx("attr", "movement_speed", 0.12, "base", "sky"), new Fx("attr", "armor", -1.0, "add", "underground")),
            new Name("huntmasters_mark", "wildhunt_reach",
                    new Fx("attr", "entity_reach", 0.5, "add", "none"), new Fx("taken", "projectile", 1.2, "add", "none")),
            new Name("bitter_tongue", "wormwood_quarter",
                    new Fx("attr", "luck", 1.0, "add", "none"), new Fx("attr", "max_health", -2.0, "add", "none")),
            new Name("hollow_house", "wormwood_quarter",
                    new Fx("attr", "armor_toughness", 2.0, "add", "none"), new Fx("attr", "movement_speed", -0.06, "base", "none")),
            new Name("last_lesson", "gloamwick_academy",
                    new Fx("attr", "luck", 2.0, "add", "none"), new Fx("attr", "attack_damage", -1.0, "add", "none")),
            new Name("chalk_and_ash", "gloamwick_academy",
                    new Fx("taken", "magic", 0.75, "add", "none"), new Fx("taken", "fire", 1.2, "add", "none")),
            new Name("pale_crown", "umbral_sepulchre",
                    new Fx("dealt", "undead", 1.25, "add", "none"), new Fx("attr", "max_health", -4.0, "add", "none")),
            new Name("grave_courtesy", "umbral_sepulchre",
                    new Fx("attr", "armor", 2.0, "add", "night"), new Fx("attr", "armor", -2.0, "add", "day")),
            new Name("rot_that_remembers", "the_rotwake",
                    new Fx("attr", "max_health", 4.0, "add", "none"), new Fx("attr", "attack_speed", -0.08, "base", "none")),
            new Name("lullaby_of_thorns", "the_rotwake",
                    new Fx("taken", "magic", 0.8, "add", "none"), new Fx("taken", "explosion", 1.25, "add", "none")),
            new Name("other_side", "looking_glass",
                    new Fx("attr", "attack_damage", 0.10, "base", "none"), new Fx("attr", "max_health", -0.06, "base", "none")),
            new Name("first_to_leave", "looking_glass",
                    new Fx("attr", "movement_speed", 0.08, "base", "low_hp"), new Fx("attr", "luck", -1.0, "add", "none")),
            new Name("burning_vow", "cinder_reliquary",
                    new Fx("taken", "fire", 0.5, "add", "none"), new Fx("taken", "freeze", 1.5, "add", "none")),
            new Name("ash_falls_upward", "cinder_reliquary",
                    new Fx("attr", "attack_damage", 1.5, "add", "night"), new Fx("attr", "armor", -1.0, "add", "none")),
            new Name("the_unsetting", "radiant_expanse",
                    new Fx("attr", "movement_speed", 0.10, "base", "day"), new Fx("attr", "attack_speed", -0.10, "base", "night")),
            new Name("noon_without_shadow", "radiant_expanse",
                    new Fx("attr", "luck", 1.5, "add", "none"), new Fx("taken", "explosion", 1.2, "add", "none")),
            new Name("shadow_with_no_owner", "umbra_veil",
                    new Fx("attr", "movement_speed", 0.12, "base", "night"), new Fx("attr", "max_health", -4.0, "add", "day")),
            new Name("veils_hush", "umbra_veil",
                    new Fx("attr", "attack_damage", 2.0, "add", "sneak"), new Fx("attr", "knockback_resistance", -0.2, "add", "none")),
            new Name("verdict_unfinished", "celestial_court",
                    new Fx("taken", "magic", 0.7, "add", "none"), new Fx("attr", "attack_damage", -1.0, "add", "none")),
            new Name("gavel_of_gold", "celestial_court",
                    new Fx("attr", "luck", 2.0, "add", "none"), new Fx("attr", "attack_speed", -0.10, "base", "none")),
            new Name("hunger_below", "infernal_maw",
                    new Fx("attr", "attack_damage", 2.0, "add", "none"), new Fx("attr", "max_health", -4.0, "add", "none")),
            new Name("pits_ledger", "infernal_maw",
                    new Fx("dealt", "fireimmune", 1.25, "add", "none"), new Fx("taken", "freeze", 1.3, "add", "none")),
            new Name("drowned_meridian", "sunken_meridian",
                    new Fx("attr", "swim_speed", 0.3, "base", "none"), new Fx("attr", "luck", -1.0, "add", "none")),
            new Name("tidewatcher", "sunken_meridian",
                    new Fx("attr", "attack_damage", 2.0, "add", "wet"), new Fx("attr", "armor", -1.0, "add", "day")),
            new Name("castle_at_dusk", "vesperhold",
                    new Fx("attr", "armor", 3.0, "add", "night"), new Fx("attr", "max_health", -4.0, "add", "day")),
            new Name("the_last_court", "vesperhold",
                    new Fx("attr", "knockback_resistance", 0.4, "add", "none"), new Fx("attr", "movement_speed", -0.10, "base", "none")),
            new Name("stair_without_end", "abyssal_descent",
                    new Fx("attr", "step_height", 0.5, "add", "none"), new Fx("taken", "fall", 1.4, "add", "none")),
            new Name("the_black_oath", "abyssal_descent",
                    new Fx("attr", "attack_damage", 0.10, "base", "none"), new Fx("attr", "armor", -2.0, "add", "none")),
            new Name("the_held_breath", "frostbound_citadel",
                    new Fx("taken", "freeze", 0.4, "add", "none"), new Fx("taken", "fire", 1.3, "add", "none")),
            new Name("winters_regent", "frostbound_citadel",
                    new Fx("attr", "armor_toughness", 3.0, "add", "none"), new Fx("attr", "attack_speed", -0.10, "base", "none")),
            new Name("antlered_court", "verdant_wildwood",
                    new Fx("attr", "max_health", 4.0, "add", "sky"), new Fx("attr", "armor", -1.0, "add", "underground")),
            new Name("the_green_kept", "verdant_wildwood",
                    new Fx("attr", "luck", 1.0, "add", "none"), new Fx("taken", "fire", 1.25, "add", "none")),
            new Name("the_last_wyrm", "dragons_roost",
                    new Fx("attr", "max_health", 6.0, "add", "none"), new Fx("attr", "movement_speed", -0.08, "base", "none")),
            new Name("hoard_sleeper", "dragons_roost",
                    new Fx("attr", "armor", 3.0, "add", "none"), new Fx("attr", "luck", -2.0, "add", "none")));

    /** The story names followed by the feat names. */
    public static final List<Name> ALL =
            Stream.concat(STORY.stream(), FeatNameData.NAMES.stream()).toList();

    /**
     * The class holds only static tables and a lookup, so it is never instantiated.
     */
    private TrueNameData() {}

    /**
     * Returns the Name whose id equals the argument, or null when no entry in ALL has that id, so
     * callers must check for null. The match is exact and case-sensitive, and the scan costs one
     * comparison per catalog entry.
     */
    public static Name byId(String id) {
        // ALL lists story names before feat names and the loop returns at the first match, so if a
        // feat name reused a story id, the story entry would win and the feat entry could never be
        // found by id.
        for (Name n : ALL) if (n.id().equals(id)) return n;
        return null;
    }
}
