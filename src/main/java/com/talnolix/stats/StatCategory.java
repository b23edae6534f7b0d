package com.talnolix.stats;

import java.util.Locale;

/**
 * What a Stats-screen source row is about: picks the colour of the row and the
 * translation key of its category tag.
 */
public enum StatCategory {
    /**
     * Colours are 0xRRGGBB with no alpha byte; a renderer that needs opaque text must add the
     * alpha itself.
     */
    BASE(0x9A9A9A),
    RANK(0xB4A0FF),
    ASPECT(0xC77DFF),
    SOUL_ATTRIBUTE(0xF2D46B),
    ICHOR(0xE8A33D),
    WEAVE(0xD9B8FF),
    MEMORY(0x6FC3FF),
    ECHO(0x7FE0C0),
    GEAR(0xD8D8D8),
    SET(0xFFB060),
    CLAN(0x8FD18F),
    EFFECT(0xFF8FB0),
    REBIRTH(0xFFE08A),
    OTHER(0x8C8C8C);

    public final int color;

    StatCategory(int color) {
        this.color = color;
    }

    /** Translation key of the category tag, eg {@code stat_source.shadowslave.gear}. */
    public String translationKey() {
        // Locale.ROOT keeps the key stable under locales whose lower-casing differs, eg
        // SOUL_ATTRIBUTE gives soul_attribute everywhere.
        return "stat_source.shadowslave." + name().toLowerCase(Locale.ROOT);
    }
}
