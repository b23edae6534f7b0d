/*
 * Lists seven creature natures, each with a lowercase id and a translation key built from it; byId
 * returns the matching constant or the caller's fallback, which may be null.
 */
package com.talnolix.creature;

import java.util.Locale;

/**
 * The second tag axis: the creature's nature. Independent of {@link CreatureRank}.
 */
public enum CreatureClass {
    BEAST,
    MONSTER,
    DEMON,
    DEVIL,
    TYRANT,
    TERROR,
    TITAN;

    public String id() {
        // Locale.ROOT keeps ids locale-independent, e.g. TITAN always yields titan.
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "creature_class.shadowslave." + id();
    }

    public static CreatureClass byId(String id, CreatureClass fallback) {
        for (CreatureClass c : values()) {
            if (c.id().equals(id)) {
                return c;
            }
        }
        return fallback;
    }
}
