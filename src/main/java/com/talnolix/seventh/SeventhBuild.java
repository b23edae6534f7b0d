package com.talnolix.seventh;

/**
 * Build-wide constants for the seventh nightmare.
 */
public final class SeventhBuild {
    private SeventhBuild() {}

    /**
     * The nightmare has four phases.
     */
    public static final int PHASES = 4;

    public static final boolean GODSLAYER = true;
}
