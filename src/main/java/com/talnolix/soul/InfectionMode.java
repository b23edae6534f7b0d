/*
 * Three infection-mode constants, each identified by its lowercase name so it can be looked up by
 * string id.
 */
package com.talnolix.soul;

import java.util.Locale;

public enum InfectionMode {
    UNDECIDED,
    ACCEPT,
    CHANCE;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static InfectionMode byId(String id) {
        for (InfectionMode m : values()) {
            if (m.id().equals(id)) {
                return m;
            }
        }
        // Null or unknown ids fall back to UNDECIDED.
        return UNDECIDED;
    }
}
