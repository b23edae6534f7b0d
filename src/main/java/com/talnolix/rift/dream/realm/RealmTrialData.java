/*
 * Holds the fixed table of trial mob pools, one entry per region path. RealmTrial treats a region
 * as a trial realm only when its path is a key here, and it reads each array by position when
 * choosing spawns, so entry order sets difficulty.
 */
package com.talnolix.rift.dream.realm;

import java.util.Map;

/** Trial mob pools per region; stage one draws from the first half,
 *  stage three leads with the last entry. */
public final class RealmTrialData {
    /**
     * Static table only; never instantiated.
     */
    private RealmTrialData() {}

    /**
     * Keys are region paths without a namespace, and each value lists entity ids that RealmTrial
     * resolves at spawn time, skipping any that fail to resolve. With four entries, as in
     * brood_hive, stage one picks carapace_brute or veil_stalker, and stage three opens with two
     * spine_drone. With three entries, as in celestial_court, stage one picks cherub_sentinel or
     * choir_knight. the_rift has a single entry, so every spawn in every stage is rift_wraith.
     * Map.ofEntries throws at class load on duplicate keys or null entries.
     */
    public static final Map<String, String[]> MOBS = Map.ofEntries(
        Map.entry("abyssal_descent", new String[]{"ssriftbound:abyss_thrall", "ssriftbound:abyss_seer", "ssriftbound:abyss_hound"}),
        Map.entry("brood_hive", new String[]{"ssriftbound:carapace_brute", "ssriftbound:veil_stalker", "ssriftbound:skitterling", "ssriftbound:spine_drone"}),
        Map.entry("celestial_court", new String[]{"ssriftbound:cherub_sentinel", "ssriftbound:choir_knight", "ssriftbound:marble_warden"}),
        Map.entry("cinder_reliquary", new String[]{"ssriftbound:pyre_wraith", "ssriftbound:basalt_sentinel", "ssriftbound:cinder_husk", "ssriftbound:magma_hound"}),
        Map.entry("crystal_warrens", new String[]{"ssriftbound:shard_skitter", "ssriftbound:prism_stalker", "ssriftbound:geode_brute"}),
        Map.entry("dragons_roost", new String[]{"ssriftbound:roost_drake", "ssriftbound:wyrmling", "ssriftbound:hoard_guardian"}),
        Map.entry("frostbound_citadel", new String[]{"ssriftbound:ice_wraith", "ssriftbound:snow_stalker", "ssriftbound:rime_guard"}),
        Map.entry("gloamwick_academy", new String[]{"ssriftbound:animated_armor", "ssriftbound:detention_warden", "ssriftbound:poltergeist", "ssriftbound:tome_mimic"}),
        Map.entry("infernal_maw", new String[]{"ssriftbound:imp", "ssriftbound:hellhound", "ssriftbound:pit_brute"}),
        Map.entry("ironfall_front", new String[]{"ssriftbound:iron_penitent", "ssriftbound:siege_walker", "ssriftbound:iron_zealot", "ssriftbound:bolt_gunner"}),
        Map.entry("looking_glass", new String[]{"ssriftbound:glass_stalker", "ssriftbound:shard_wraith", "ssriftbound:mirror_knight"}),
        Map.entry("radiant_expanse", new String[]{"ssriftbound:sun_sprite", "ssriftbound:lumen_hound", "ssriftbound:halo_guard"}),
        Map.entry("serpents_oasis", new String[]{"ssriftbound:dune_asp", "ssriftbound:mirage_nomad", "ssriftbound:scarab_reaver"}),
        Map.entry("hollow_carapace", new String[]{"ssriftbound:chitin_skitterer", "ssriftbound:stinger_drone", "ssriftbound:carapace_sentinel"}),
        Map.entry("shattered_throne", new String[]{"ssriftbound:broken_herald", "ssriftbound:void_courtier", "ssriftbound:shard_knight"}),
        Map.entry("stonebound_deep", new String[]{"ssriftbound:deep_delver", "ssriftbound:slag_borer", "ssriftbound:rune_construct"}),
        Map.entry("sunken_meridian", new String[]{"ssriftbound:siren_chanter", "ssriftbound:reef_crawler", "ssriftbound:tide_hoplite"}),
        Map.entry("the_rift", new String[]{"ssriftbound:rift_wraith"}),
        Map.entry("the_rotwake", new String[]{"ssriftbound:blight_stalker", "ssriftbound:spore_husk", "ssriftbound:bloomcaster"}),
        Map.entry("umbra_veil", new String[]{"ssriftbound:dusk_creeper", "ssriftbound:gloom_archer", "ssriftbound:shade_hound"}),
        Map.entry("umbral_sepulchre", new String[]{"ssriftbound:crypt_sentinel", "ssriftbound:gloom_acolyte", "ssriftbound:grave_ghoul", "ssriftbound:bone_colossus"}),
        Map.entry("verdant_wildwood", new String[]{"ssriftbound:briar_wolf", "ssriftbound:thorn_dryad", "ssriftbound:moss_troll"}),
        Map.entry("vesperhold", new String[]{"ssriftbound:vesper_acolyte", "ssriftbound:bone_knight", "ssriftbound:gargoyle"}),
        Map.entry("wildhunt_reach", new String[]{"ssriftbound:maulkin", "ssriftbound:spectral_stag", "ssriftbound:thornhound", "ssriftbound:hollow_huntsman"}),
        Map.entry("wormwood_quarter", new String[]{"ssriftbound:pale_drinker", "ssriftbound:stinger_revenant", "ssriftbound:husked_thrall", "ssriftbound:wormcarrier"}));
}
