// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

/** Immutable text style; a null field means "inherit from the parent". */
public class Style {
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null, null, null);    // EMPTY
    final TextColor color;
    final Boolean bold, italic, underlined, strikethrough, obfuscated;
    final ClickEvent clickEvent;
    final HoverEvent hoverEvent;
    final String insertion;

    Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated,
          ClickEvent clickEvent, HoverEvent hoverEvent, String insertion) {
        this.color = color; this.bold = bold; this.italic = italic; this.underlined = underlined; this.strikethrough = strikethrough;
        this.obfuscated = obfuscated; this.clickEvent = clickEvent; this.hoverEvent = hoverEvent; this.insertion = insertion;
    }

    public TextColor m_131135_() { return color; }                                        // getColor
    public boolean m_131154_() { return bold == Boolean.TRUE; }                           // isBold
    public boolean m_131161_() { return italic == Boolean.TRUE; }                         // isItalic
    public boolean m_131171_() { return underlined == Boolean.TRUE; }                     // isUnderlined
    public ClickEvent m_131182_() { return clickEvent; }                                  // getClickEvent
    public HoverEvent m_131186_() { return hoverEvent; }                                  // getHoverEvent
    public boolean m_131179_() { return this.equals(f_131099_); }                         // isEmpty

    public Style m_131148_(TextColor c) { return new Style(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); } // withColor
    public Style m_131140_(ChatFormatting f) { return m_131148_(f == null ? null : TextColor.m_131270_(f)); }                                          // withColor
    public Style withColor(ChatFormatting f) { return m_131140_(f); }
    public Style m_178520_(int rgb) { return m_131148_(TextColor.m_131266_(rgb)); }                                                                     // withColor
    public Style m_131136_(Boolean b) { return new Style(color, b, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); }  // withBold
    public Style m_131155_(Boolean b) { return new Style(color, bold, b, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); }   // withItalic
    public Style m_131162_(Boolean b) { return new Style(color, bold, italic, b, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); }       // withUnderlined
    public Style m_178522_(Boolean b) { return new Style(color, bold, italic, underlined, b, obfuscated, clickEvent, hoverEvent, insertion); }         // withStrikethrough
    public Style m_178524_(Boolean b) { return new Style(color, bold, italic, underlined, strikethrough, b, clickEvent, hoverEvent, insertion); }       // withObfuscated
    public Style m_131142_(ClickEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent, insertion); }    // withClickEvent
    public Style m_131144_(HoverEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e, insertion); }    // withHoverEvent
    public Style withHoverEvent(HoverEvent e) { return m_131144_(e); }
    public Style m_131138_(String s) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, s); }        // withInsertion

    /** A colour replaces the colour; a format turns its flag on; RESET clears everything. */
    public Style m_131157_(ChatFormatting f) {                                                                                                          // applyFormat
        return switch (f) {
            case OBFUSCATED -> m_178524_(true);
            case BOLD -> m_131136_(true);
            case STRIKETHROUGH -> m_178522_(true);
            case UNDERLINE -> m_131162_(true);
            case ITALIC -> m_131155_(true);
            case RESET -> f_131099_;
            default -> m_131140_(f);
        };
    }
    /**
     * In the game, a RESET anywhere in the list returns EMPTY at once and ignores the formats
     * after it. Here RESET only clears what came before, so (RESET, BOLD) gives a bold style
     * rather than an empty one.
     */
    public Style m_131152_(ChatFormatting... formats) { Style s = this; for (ChatFormatting f : formats) s = s.m_131157_(f); return s; } // applyFormats

    /** This style with the unset fields taken from {@code parent}. */
    public Style m_131146_(Style parent) {                                                                                                              // applyTo
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold, italic != null ? italic : parent.italic,
                underlined != null ? underlined : parent.underlined, strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated, clickEvent != null ? clickEvent : parent.clickEvent,
                hoverEvent != null ? hoverEvent : parent.hoverEvent, insertion != null ? insertion : parent.insertion);
    }

    @Override public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold) && Objects.equals(italic, s.italic)
                && Objects.equals(underlined, s.underlined) && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(clickEvent, s.clickEvent) && Objects.equals(hoverEvent, s.hoverEvent) && Objects.equals(insertion, s.insertion);
    }
    @Override public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); }
    @Override public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined + ", strikethrough=" + strikethrough
                + ", obfuscated=" + obfuscated + ", clickEvent=" + clickEvent + ", hoverEvent=" + hoverEvent + ", insertion=" + insertion + "}";
    }
}
