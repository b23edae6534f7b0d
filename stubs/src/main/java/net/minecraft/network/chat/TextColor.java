// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.Locale;
import net.minecraft.ChatFormatting;

/** An RGB text colour, named when it is one of the legacy colours. */
public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) { this.value = value & 0xFFFFFF; this.name = name; }

    /**
     * Minecraft's fromRgb gives an unnamed colour; this stub names an RGB that matches a legacy
     * colour.
     */
    public static TextColor m_131266_(int rgb) {                                          // fromRgb
        for (ChatFormatting f : ChatFormatting.values()) if (f.m_126664_() && f.m_126665_() == (rgb & 0xFFFFFF)) return m_131270_(f);
        return new TextColor(rgb, null);
    }
    public static TextColor m_131270_(ChatFormatting format) {                            // fromLegacyFormat
        return format.m_126664_() ? new TextColor(format.m_126665_(), format.m_126666_()) : null;
    }
    /** "#RRGGBB" or a legacy colour name. */
    public static TextColor m_131268_(String text) {                                      // parseColor
        if (text.startsWith("#")) {
            try { return new TextColor(Integer.parseInt(text.substring(1), 16), null); } catch (NumberFormatException e) { return null; }
        }
        ChatFormatting f = ChatFormatting.m_126657_(text);
        return f == null ? null : m_131270_(f);
    }
    public int m_131265_() { return value; }                                              // getValue
    public String m_131274_() { return name != null ? name : String.format(Locale.ROOT, "#%06X", value); } // serialize

    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }
    @Override public int hashCode() { return value; }
    @Override public String toString() { return m_131274_(); }
}
