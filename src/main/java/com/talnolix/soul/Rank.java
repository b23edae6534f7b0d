/*
 * Ordered player ranks whose declaration order drives rank comparisons, each with a lowercase id
 * and a translation key built from that id.
 */
package com.talnolix.soul;

import java.util.Locale;

/** Player progression ranks, in ascending order. */
public enum Rank {
    /** Never infected. */
    NONE,
    ASPIRANT,
    SLEEPER,
    AWAKENED,
    ASCENDED,
    TRANSCENDENT,
    SUPREME,
    SACRED,
    DIVINE,
    GODSLAYER;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "rank.shadowslave." + id();
    }

    public boolean isInfected() {
        return this != NONE;
    }

    /**
     * Compares declaration order, so inserting a constant changes which ranks pass; for example,
     * SLEEPER.atLeast(ASPIRANT) is true.
     */
    public boolean atLeast(Rank other) {
        return ordinal() >= other.ordinal();
    }

    public static Rank byId(String id) {
        for (Rank r : values()) {
            if (r.id().equals(id)) {
                return r;
            }
        }
        return NONE;
    }
}
