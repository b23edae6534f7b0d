/*
 * Fixed lookup from a clan id to the id of that clan's vault relic, read through the shared
 * BY_CLAN map.
 */
package com.talnolix.rift.clan;

import java.util.Map;

/** Each clan's vault relic id. */
public final class VaultRelics {
    private VaultRelics() {}

    /**
     * Map.of makes this map immutable, and get returns null for any clan not listed here.
     */
    public static final Map<String, String> BY_CLAN = Map.of(
            "valor", "vault_valor_oathblade",
            "song", "vault_song_choirhorn",
            "night", "vault_night_dirk",
            "ashen_spear", "vault_ashen_spearheart",
            "silent_tide", "vault_tide_conch",
            "iron_lantern", "vault_lantern_watch",
            "woven_star", "vault_star_needle");
}
