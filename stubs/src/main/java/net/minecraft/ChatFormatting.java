// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft;

import java.util.Locale;

public enum ChatFormatting {
    BLACK('0', 0, 0x000000), DARK_BLUE('1', 1, 0x0000AA), DARK_GREEN('2', 2, 0x00AA00), DARK_AQUA('3', 3, 0x00AAAA),
    DARK_RED('4', 4, 0xAA0000), DARK_PURPLE('5', 5, 0xAA00AA), GOLD('6', 6, 0xFFAA00), GRAY('7', 7, 0xAAAAAA),
    DARK_GRAY('8', 8, 0x555555), BLUE('9', 9, 0x5555FF), GREEN('a', 10, 0x55FF55), AQUA('b', 11, 0x55FFFF),
    RED('c', 12, 0xFF5555), LIGHT_PURPLE('d', 13, 0xFF55FF), YELLOW('e', 14, 0xFFFF55), WHITE('f', 15, 0xFFFFFF),
    OBFUSCATED('k', -1, null), BOLD('l', -1, null), STRIKETHROUGH('m', -1, null), UNDERLINE('n', -1, null),
    ITALIC('o', -1, null), RESET('r', -1, null);

    private final char code;
    private final int id;
    private final Integer color;

    ChatFormatting(char code, int id, Integer color) { this.code = code; this.id = id; this.color = color; }

    public boolean m_126664_() { return color != null; }                      // isColor
    public boolean m_126661_() { return color == null && this != RESET; }     // isFormat
    public String m_126666_() { return name().toLowerCase(Locale.ROOT); }     // getName
    public int m_126656_() { return id; }                                     // getId
    public Integer m_126665_() { return color; }                              // getColor
    public char m_178510_() { return code; }                                  // getChar

    public static ChatFormatting m_126657_(String name) {                     // getByName
        if (name == null) return null;
        for (ChatFormatting f : values()) if (clean(f.name()).equals(clean(name))) return f;
        return null;
    }
    public static ChatFormatting m_126647_(int id) {                          // getById
        if (id < 0) return RESET;
        for (ChatFormatting f : values()) if (f.id == id) return f;
        return null;
    }

    private static String clean(String name) { return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", ""); }

    @Override public String toString() { return "\u00a7" + code; }
}
