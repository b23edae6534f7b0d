/*
 * Fixed catalogue of chapters, each tying a region key to a boss id and a tier, with lookups by
 * either one. The record derives all its translation keys from the region key, and Story reads ALL
 * for counting and gating.
 */
package com.talnolix.rift.story;

import java.util.List;

/** The Fractured Reliquary: the 25 Rift regions that carry Rift Runes, as story chapters.
 *  Each chapter names the region's concluding boss and its rune tier. */
public final class StoryChapters {
    private StoryChapters() {}

    /**
     * Holds a region key, a boss entity id and a tier of 3 or 4; each chapter's text comes from
     * translation keys built on key.
     */
    public record Chapter(String key, String boss, int tier) {
        public String title() { return "ssriftbound.story." + key + ".title"; }
        /** Translation key of a prologue line. */
        public String prologue(int line) { return "ssriftbound.story." + key + ".prologue." + line; }
        /** Translation key of an epilogue line. */
        public String epilogue(int line) { return "ssriftbound.story." + key + ".epilogue." + line; }
        /** Area name, for the gate message. */
        public String area() { return "region.ssriftbound." + key; }
    }

    /**
     * Ten tier-3 and fifteen tier-4 chapters; order matters because missing returns them, and the
     * gate message shows them, in this order.
     */
    public static final List<Chapter> ALL = List.of(
        new Chapter("ironfall_front",      "iron_marshal",    3),
        new Chapter("brood_hive",          "brood_sovereign", 3),
        new Chapter("the_rift",            "rift_tyrant",     3),
        new Chapter("wildhunt_reach",      "huntmaster",      3),
        new Chapter("wormwood_quarter",    "hollow_sire",     3),
        new Chapter("gloamwick_academy",   "hollow_headmaster", 3),
        new Chapter("umbral_sepulchre",    "pallid_regent",   3),
        new Chapter("the_rotwake",         "blightmother",    3),
        new Chapter("looking_glass",       "reflection",      3),
        new Chapter("cinder_reliquary",    "cinder_regent",   3),
        new Chapter("radiant_expanse",     "unsetting_sun",   4),
        new Chapter("umbra_veil",          "long_shadow",     4),
        new Chapter("celestial_court",     "seraph",          4),
        new Chapter("infernal_maw",        "pit_lord",        4),
        new Chapter("sunken_meridian",     "thalassarch",     4),
        new Chapter("vesperhold",          "valmorrow",       4),
        new Chapter("abyssal_descent",     "abyss_knight",    4),
        new Chapter("frostbound_citadel",  "rimeheart",       4),
        new Chapter("verdant_wildwood",    "antler_king",     4),
        new Chapter("dragons_roost",       "ashwyrm",         4),
        new Chapter("crystal_warrens",     "gem_queen",       4),
        new Chapter("stonebound_deep",     "anvil_king",      4),
        new Chapter("shattered_throne",    "hollow_sovereign", 4),
        new Chapter("serpents_oasis",      "oasis_cobra",     4),
        new Chapter("hollow_carapace",     "stinger_regent",  4));

    public static Chapter byRegion(String key) {
        // Linear scan returning the first match, or null when no chapter has this region key.
        for (Chapter c : ALL) if (c.key().equals(key)) return c;
        return null;
    }

    public static Chapter byBoss(String entityId) {
        // Matches on the boss id and returns null for any entity that is not a listed boss.
        for (Chapter c : ALL) if (c.boss().equals(entityId)) return c;
        return null;
    }
}
