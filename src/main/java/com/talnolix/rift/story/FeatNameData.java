/*
 * Holds the static data that drives feat-earned Names: FEATS says what each feat measures and the
 * threshold to reach, and NAMES gives the Name and effects each feat unlocks. FeatNames reads
 * FEATS everywhere. Its LivingDeathEvent handler counts a kill only if some "kill" feat uses that
 * entity id, and its throttled player tick walks FEATS in order, compares progress with need, then
 * appends the feat name to the player's earned list. A feat and its Name are tied only by sharing
 * the same name string. FeatNames.take only accepts Names whose home starts with "feat:".
 */
package com.talnolix.rift.story;

import java.util.List;

/**
 * The FEATS table: each feat, its progress kind, the key it is judged by and the
 * threshold required, plus the NAMES entries (with their effects) the feats grant.
 *
 * Two progress "kinds":
 *   "kill" - kill-count of an entity type; counted from the player's own kills
 *            while not dreaming (Regions guard).
 *   "stat" - a Minecraft statistic (deaths, distance walked, blocks mined, trades,
 *            fish caught...), read at check time, so already-done feats fire on the
 *            first check.
 */
public final class FeatNameData {

    /**
     * The private constructor keeps the class from being instantiated, so the two lists are
     * reached only as static constants.
     */
    private FeatNameData() {}

    /**
     * name is the id that is stored in the player's earned list, passed to TrueNameData.byId and
     * used to build the "ssriftbound.truename.<name>" and "<name>.feat" translation keys, so
     * renaming one breaks saved progress and lang entries. FeatNames.progress checks kind only
     * against "kill" and reads any other value as a stat. For kills, key must match the entity
     * type's full registry id, namespace included, as ResourceLocation.toString gives it. For
     * stats, "block:<id>" reads the blocks-mined stat of that block, and any other key is looked
     * up as a "minecraft:" custom stat. An unknown block or stat yields 0, so that feat never
     * completes. A feat is earned once progress is at least need.
     */
    public record Feat(String name, String kind, String key, long need) {}

    /**
     * The tick check goes through this list in order and grants a Name straight out only while the
     * player owns none, otherwise it just announces the feat. So when several feats finish in one
     * check, the order decides which is tried for the grant first. The feat list command prints
     * entries in this order and counts FEATS.size() in its header. Need is in the stat's raw
     * units: the progress text divides any "_one_cm" key by 100, so long_road's 10_000_000 shows
     * as 100000 blocks, and play_time by 72000 ticks, so 3_600_000 shows as 50 h. Kill counts are
     * kept as ints in the player's persisted data.
     */
    public static final List<Feat> FEATS = List.of(
            // --- Boss kill feats ---
            new Feat("dragons_debt",        "kill", "minecraft:ender_dragon",     1),
            new Feat("witherbane",          "kill", "minecraft:wither",           1),
            new Feat("listens_in_the_dark", "kill", "minecraft:warden",           1),
            new Feat("elders_curse_broken", "kill", "minecraft:elder_guardian",   1),
            // --- Mob kill feats ---
            new Feat("ravagers_toll",       "kill", "minecraft:ravager",          10),
            new Feat("evokers_bargain",     "kill", "minecraft:evoker",           10),
            new Feat("brutes_ledger",       "kill", "minecraft:piglin_brute",     10),
            new Feat("bone_in_the_ash",     "kill", "minecraft:wither_skeleton",  50),
            new Feat("fire_in_the_fortress","kill", "minecraft:blaze",            100),
            new Feat("tear_of_the_nether",  "kill", "minecraft:ghast",            20),
            new Feat("stares_back",         "kill", "minecraft:enderman",         200),
            new Feat("salt_and_drowned",    "kill", "minecraft:drowned",          200),
            new Feat("no_sleep_again",      "kill", "minecraft:phantom",          50),
            new Feat("after_the_hiss",      "kill", "minecraft:creeper",          300),
            new Feat("cracked_bones",       "kill", "minecraft:skeleton",         500),
            new Feat("rotten_flesh_oath",   "kill", "minecraft:zombie",           500),
            new Feat("spinners_end",        "kill", "minecraft:spider",           300),
            new Feat("cauldron_scorn",      "kill", "minecraft:witch",            50),
            new Feat("hollow_pillager",     "kill", "minecraft:pillager",         200),
            new Feat("shell_split",         "kill", "minecraft:shulker",          30),
            new Feat("deep_hunter",         "kill", "minecraft:guardian",         100),
            new Feat("frostwalk",           "kill", "minecraft:stray",            100),
            new Feat("hoglin_herder",       "kill", "minecraft:hoglin",           50),
            new Feat("glass_wisp",          "kill", "minecraft:vex",              30),
            // --- Stat feats (units in the underlying stat) ---
            new Feat("long_road",           "stat", "walk_one_cm",                10_000_000),
            new Feat("far_horizon",         "stat", "aviate_one_cm",              5_000_000),
            new Feat("salt_walker",         "stat", "swim_one_cm",                1_000_000),
            new Feat("sky_stair",           "stat", "jump",                       20_000),
            new Feat("patient_loom",        "stat", "play_time",                  3_600_000),
            new Feat("many_returns",        "stat", "deaths",                     30),
            new Feat("thousand_cuts",       "stat", "mob_kills",                  2_000),
            new Feat("still_water",         "stat", "fish_caught",                200),
            new Feat("herd_keeper",         "stat", "animals_bred",               200),
            new Feat("fair_dealer",         "stat", "traded_with_villager",       200),
            new Feat("sound_sleeper",       "stat", "sleep_in_bed",               60),
            new Feat("scholars_lamp",       "stat", "enchant_item",               50),
            new Feat("raiders_bane",        "stat", "raid_win",                   5),
            new Feat("bell_ringer",         "stat", "bell_ring",                  100),
            new Feat("under_the_floor",     "stat", "block:minecraft:deepslate",  5_000),
            new Feat("debris_hoarder",      "stat", "block:minecraft:ancient_debris", 64)
    );

    /** The Names granted by feats, each with its effects. */
    public static final List<TrueNameData.Name> NAMES = List.of(
            new TrueNameData.Name("dragons_debt", "feat:dragons_debt",
                    new TrueNameData.Fx("attr", "max_health", 4, "add", "none"),
                    new TrueNameData.Fx("attr", "luck", -1, "add", "none")),
            new TrueNameData.Name("witherbane", "feat:witherbane",
                    new TrueNameData.Fx("taken", "magic", 0.80, "add", "none"),
                    new TrueNameData.Fx("attr", "attack_speed", -0.08, "base", "none")),
            new TrueNameData.Name("listens_in_the_dark", "feat:listens_in_the_dark",
                    new TrueNameData.Fx("attr", "knockback_resistance", 0.3, "add", "none"),
                    new TrueNameData.Fx("attr", "movement_speed", -0.06, "base", "none")),
            new TrueNameData.Name("elders_curse_broken", "feat:elders_curse_broken",
                    new TrueNameData.Fx("attr", "swim_speed", 0.25, "base", "none"),
                    new TrueNameData.Fx("taken", "explosion", 1.20, "add", "none")),
            new TrueNameData.Name("ravagers_toll", "feat:ravagers_toll",
                    new TrueNameData.Fx("attr", "knockback_resistance", 0.2, "add", "none"),
                    new TrueNameData.Fx("taken", "projectile", 1.15, "add", "none")),
            new TrueNameData.Name("evokers_bargain", "feat:evokers_bargain",
                    new TrueNameData.Fx("attr", "luck", 1, "add", "none"),
                    new TrueNameData.Fx("attr", "max_health", -2, "add", "none")),
            new TrueNameData.Name("brutes_ledger", "feat:brutes_ledger",
                    new TrueNameData.Fx("attr", "attack_damage", 1.5, "add", "none"),
                    new TrueNameData.Fx("attr", "armor", -1, "add", "none")),
            new TrueNameData.Name("bone_in_the_ash", "feat:bone_in_the_ash",
                    new TrueNameData.Fx("dealt", "undead", 1.15, "add", "none"),
                    new TrueNameData.Fx("taken", "fire", 1.15, "add", "none")),
            new TrueNameData.Name("fire_in_the_fortress", "feat:fire_in_the_fortress",
                    new TrueNameData.Fx("taken", "fire", 0.70, "add", "none"),
                    new TrueNameData.Fx("taken", "freeze", 1.30, "add", "none")),
            new TrueNameData.Name("tear_of_the_nether", "feat:tear_of_the_nether",
                    new TrueNameData.Fx("taken", "explosion", 0.75, "add", "none"),
                    new TrueNameData.Fx("attr", "movement_speed", -0.05, "base", "none")),
            new TrueNameData.Name("stares_back", "feat:stares_back",
                    new TrueNameData.Fx("attr", "movement_speed", 0.08, "base", "none"),
                    new TrueNameData.Fx("attr", "max_health", -2, "add", "none")),
            new TrueNameData.Name("salt_and_drowned", "feat:salt_and_drowned",
                    new TrueNameData.Fx("attr", "swim_speed", 0.20, "base", "none"),
                    new TrueNameData.Fx("attr", "armor", -1, "add", "none")),
            new TrueNameData.Name("no_sleep_again", "feat:no_sleep_again",
                    new TrueNameData.Fx("attr", "movement_speed", 0.10, "base", "sky"),
                    new TrueNameData.Fx("attr", "armor", -1, "add", "underground")),
            new TrueNameData.Name("after_the_hiss", "feat:after_the_hiss",
                    new TrueNameData.Fx("taken", "explosion", 0.70, "add", "none"),
                    new TrueNameData.Fx("taken", "fire", 1.20, "add", "none")),
            new TrueNameData.Name("cracked_bones", "feat:cracked_bones",
                    new TrueNameData.Fx("taken", "projectile", 0.75, "add", "none"),
                    new TrueNameData.Fx("attr", "max_health", -2, "add", "none")),
            new TrueNameData.Name("rotten_flesh_oath", "feat:rotten_flesh_oath",
                    new TrueNameData.Fx("attr", "max_health", 4, "add", "none"),
                    new TrueNameData.Fx("attr", "movement_speed", -0.05, "base", "none")),
            new TrueNameData.Name("spinners_end", "feat:spinners_end",
                    new TrueNameData.Fx("dealt", "arthropod", 1.20, "add", "none"),
                    new TrueNameData.Fx("attr", "armor", -1, "add", "none")),
            new TrueNameData.Name("cauldron_scorn", "feat:cauldron_scorn",
                    new TrueNameData.Fx("taken", "magic", 0.70, "add", "none"),
                    new TrueNameData.Fx("attr", "luck", -1, "add", "none")),
            new TrueNameData.Name("hollow_pillager", "feat:hollow_pillager",
                    new TrueNameData.Fx("dealt", "illager", 1.15, "add", "none"),
                    new TrueNameData.Fx("taken", "projectile", 1.15, "add", "none")),
            new TrueNameData.Name("shell_split", "feat:shell_split",
                    new TrueNameData.Fx("attr", "armor_toughness", 2, "add", "none"),
                    new TrueNameData.Fx("taken", "fall", 1.30, "add", "none")),
            new TrueNameData.Name("deep_hunter", "feat:deep_hunter",
                    new TrueNameData.Fx("attr", "attack_damage", 1, "add", "wet"),
                    new TrueNameData.Fx("attr", "armor", -1, "add", "day")),
            new TrueNameData.Name("frostwalk", "feat:frostwalk",
                    new TrueNameData.Fx("taken", "freeze", 0.50, "add", "none"),
                    new TrueNameData.Fx("taken", "fire", 1.20, "add", "none")),
            new TrueNameData.Name("hoglin_herder", "feat:hoglin_herder",
                    new TrueNameData.Fx("attr", "attack_damage", 1, "add", "none"),
                    new TrueNameData.Fx("attr", "knockback_resistance", -0.2, "add", "none")),
            new TrueNameData.Name("glass_wisp", "feat:glass_wisp",
                    new TrueNameData.Fx("attr", "movement_speed", 0.06, "base", "none"),
                    new TrueNameData.Fx("attr", "max_health", -2, "add", "none")),
            new TrueNameData.Name("long_road", "feat:long_road",
                    new TrueNameData.Fx("attr", "movement_speed", 0.08, "base", "none"),
                    new TrueNameData.Fx("attr", "armor", -1, "add", "none")),
            new TrueNameData.Name("far_horizon", "feat:far_horizon",
                    new TrueNameData.Fx("attr", "movement_speed", 0.10, "base", "sky"),
                    new TrueNameData.Fx("taken", "fall", 1.30, "add", "none")),
            new TrueNameData.Name("salt_walker", "feat:salt_walker",
                    new TrueNameData.Fx("attr", "swim_speed", 0.35, "base", "none"),
                    new TrueNameData.Fx("attr", "armor", -1, "add", "none")),
            new TrueNameData.Name("sky_stair", "feat:sky_stair",
                    new TrueNameData.Fx("attr", "step_height", 0.4, "add", "none"),
                    new TrueNameData.Fx("taken", "fall", 1.25, "add", "none")),
            new TrueNameData.Name("patient_loom", "feat:patient_loom",
                    new TrueNameData.Fx("attr", "luck", 1.5, "add", "none"),
                    new TrueNameData.Fx("attr", "attack_speed", -0.06, "base", "none")),
            new TrueNameData.Name("many_returns", "feat:many_returns",
                    new TrueNameData.Fx("attr", "max_health", 4, "add", "none"),
                    new TrueNameData.Fx("attr", "armor", -1, "add", "none")),
            new TrueNameData.Name("thousand_cuts", "feat:thousand_cuts",
                    new TrueNameData.Fx("attr", "attack_damage", 1.5, "add", "none"),
                    new TrueNameData.Fx("attr", "max_health", -2, "add", "none")),
            new TrueNameData.Name("still_water", "feat:still_water",
                    new TrueNameData.Fx("attr", "luck", 2, "add", "none"),
                    new TrueNameData.Fx("attr", "attack_damage", -1, "add", "none")),
            new TrueNameData.Name("herd_keeper", "feat:herd_keeper",
                    new TrueNameData.Fx("attr", "max_health", 4, "add", "sky"),
                    new TrueNameData.Fx("attr", "armor", -1, "add", "underground")),
            new TrueNameData.Name("fair_dealer", "feat:fair_dealer",
                    new TrueNameData.Fx("attr", "luck", 1.5, "add", "none"),
                    new TrueNameData.Fx("attr", "attack_damage", -1, "add", "none")),
            new TrueNameData.Name("sound_sleeper", "feat:sound_sleeper",
                    new TrueNameData.Fx("attr", "max_health", 2, "add", "none"),
                    new TrueNameData.Fx("attr", "movement_speed", -0.04, "base", "none")),
            new TrueNameData.Name("scholars_lamp", "feat:scholars_lamp",
                    new TrueNameData.Fx("attr", "luck", 1, "add", "none"),
                    new TrueNameData.Fx("attr", "armor", -1, "add", "none")),
            new TrueNameData.Name("raiders_bane", "feat:raiders_bane",
                    new TrueNameData.Fx("attr", "armor", 2, "add", "none"),
                    new TrueNameData.Fx("attr", "movement_speed", -0.05, "base", "none")),
            new TrueNameData.Name("bell_ringer", "feat:bell_ringer",
                    new TrueNameData.Fx("attr", "knockback_resistance", 0.2, "add", "none"),
                    new TrueNameData.Fx("attr", "movement_speed", -0.03, "base", "none")),
            new TrueNameData.Name("under_the_floor", "feat:under_the_floor",
                    new TrueNameData.Fx("attr", "armor", 2, "add", "underground"),
                    new TrueNameData.Fx("attr", "armor", -1, "add", "sky")),
            new TrueNameData.Name("debris_hoarder", "feat:debris_hoarder",
                    new TrueNameData.Fx("attr", "armor_toughness", 2, "add", "none"),
                    new TrueNameData.Fx("attr", "luck", -1, "add", "none"))
    );
}
