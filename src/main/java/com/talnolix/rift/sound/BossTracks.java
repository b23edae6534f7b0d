/*
 * Holds the boss entity paths that BossMusic.bossPath accepts; paired with the ssriftbound
 * namespace, a path selects that boss's "music." track.
 */
package com.talnolix.rift.sound;

import java.util.Set;

/** Entity paths of the bosses that have their own `music.<boss>` track. */
public final class BossTracks {

    private BossTracks() {}

    /**
     * Set.of gives an immutable set and throws at class initialisation on a duplicate, so every
     * added path must be unique.
     */
    public static final Set<String> BOSSES = Set.of(
        "abyss_knight", "antler_king", "anvil_king", "ashwyrm", "auric_squall", "blightmother",
        "brood_sovereign", "cinder_regent", "crimson_reaper", "gem_queen", "gravemantle_colossus",
        "hollow_headmaster", "hollow_sire", "hollow_sovereign", "huntmaster", "iron_marshal",
        "long_shadow", "oasis_cobra", "ossifex", "pallid_regent", "pit_lord", "reflection",
        "rimeheart", "seraph", "stinger_regent", "stormscale_viper", "thalassarch",
        "unsetting_sun", "valmorrow", "veilwing_stalker", "rift_tyrant");
}
