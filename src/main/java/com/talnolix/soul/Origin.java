/*
 * Origin choices identified by their lowercase names; looking up an unrecognised id gives
 * UNDECIDED.
 */
package com.talnolix.soul;

import java.util.Locale;

/** The player's origin path. */
public enum Origin {
    /** Not yet chosen. */
    UNDECIDED,
    COMMONER,
    LEGACY;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Origin byId(String id) {
        for (Origin o : values()) {
            if (o.id().equals(id)) {
                return o;
            }
        }
        // Null or unknown ids resolve to UNDECIDED.
        return UNDECIDED;
    }
}
