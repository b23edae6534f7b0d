package com.talnolix.clan;

import java.util.Locale;

/**
 * A player's standing with a clan, ranked by reputation points.
 */
public enum Reputation {
    NEUTRAL(0), FRIENDLY(100), HONORED(300), EXALTED(700);

    /** Point total at which the rank is reached. */
    public final int threshold;

    Reputation(int threshold) {
        this.threshold = threshold;
    }

    public String translationKey() {
        return "reputation.shadowslave." + name().toLowerCase(Locale.ROOT);
    }

    /** The highest reputation rank a point total qualifies for. */
    public static Reputation of(int points) {
        // Any total below every threshold, including a negative one, falls back to NEUTRAL.
        Reputation result = NEUTRAL;
        // This depends on the constants being declared in ascending order of threshold, so the
        // last one matched is the highest.
        for (Reputation r : values()) {
            if (points >= r.threshold) result = r;
        }
        return result;
    }

    /** The next rank for the player to reach, or null at the top. */
    public Reputation next() {
        return ordinal() + 1 < values().length ? values()[ordinal() + 1] : null;
    }
}
