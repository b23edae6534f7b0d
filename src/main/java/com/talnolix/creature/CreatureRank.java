package com.talnolix.creature;

import java.util.Locale;

/**
 * The first tag axis: the creature's rank. The declaration order here is the rank
 * order.
 */
public enum CreatureRank {
    /**
     * The ordinal feeds the ichor chance exponent, so reordering or inserting ranks changes drop
     * rates.
     */
    DORMANT,
    AWAKENED,
    FALLEN,
    CORRUPTED,
    GREAT,
    CURSED,
    UNHOLY;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "creature_rank.shadowslave." + id();
    }

    /**
     * Matches the lower-case id exactly; anything else returns the fallback, so the spawn command
     * passes null to mean no forced rank.
     */
    public static CreatureRank byId(String id, CreatureRank fallback) {
        for (CreatureRank r : values()) {
            if (r.id().equals(id)) {
                return r;
            }
        }
        return fallback;
    }
}
