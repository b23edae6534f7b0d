package com.talnolix.rift.dream.tomb;

/**
 * Who a tomb-denizen is. The attendant roams; the other three keep their posts.
 */
public enum TombKind {

    /** The only kind that wanders. */
    ATTENDANT("attendant", true),

    /**
     * Posted kinds never despawn and get no stroll goal.
     */
    SENESCHAL("seneschal", false),

    RELIQUARIAN("reliquarian", false),

    FORGEWRIGHT("forgewright", false);

    /** Used in translation keys and as the stock key. */
    public final String key;
    /**
     * Decides stroll goal, speed, despawning and persistence in TombFolk.
     */
    public final boolean wanders;

    TombKind(String key, boolean wanders) {
        this.key = key;
        this.wanders = wanders;
    }

    /** Entity name, e.g. {@code tomb_attendant}. */
    public String entityName() {
        return "tomb_" + key;
    }
}
