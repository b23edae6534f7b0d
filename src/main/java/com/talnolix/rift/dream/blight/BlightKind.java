package com.talnolix.rift.dream.blight;

/** Kinds of Blight camp folk. */
public enum BlightKind {
    WARDEN("warden"),
    HERBALIST("herbalist");

    public final String key;
    /** Whether this kind moves about; camp folk stand fixed at their posts. */
    public final boolean wanders = false;
    BlightKind(String key) { this.key = key; }
    public String entityName() { return "blight_" + key; }
}
