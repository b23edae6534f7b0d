// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    public MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
        this.contents = contents; this.siblings = siblings; this.style = style;
    }
    public static MutableComponent m_237204_(ComponentContents contents) { return new MutableComponent(contents, new ArrayList<>(), Style.f_131099_); } // create

    @Override public ComponentContents m_214077_() { return contents; }
    @Override public Style m_7383_() { return style; }
    @Override public List<Component> m_7360_() { return siblings; }

    public MutableComponent m_6270_(Style style) { this.style = style; return this; }                           // setStyle
    public MutableComponent m_130946_(String text) { return m_7220_(Component.m_237113_(text)); }               // append
    public MutableComponent append(String text) { return m_130946_(text); }
    public MutableComponent m_7220_(Component sibling) { siblings.add(sibling); return this; }                  // append
    public MutableComponent append(Component sibling) { return m_7220_(sibling); }
    public MutableComponent m_130938_(UnaryOperator<Style> op) { return m_6270_(op.apply(style)); }            // withStyle
    public MutableComponent withStyle(UnaryOperator<Style> op) { return m_130938_(op); }
    public MutableComponent m_130948_(Style s) { return m_6270_(s.m_131146_(style)); }                         // withStyle
    public MutableComponent m_130940_(ChatFormatting f) { return m_6270_(style.m_131157_(f)); }                // withStyle
    public MutableComponent withStyle(ChatFormatting f) { return m_130940_(f); }
    /**
     * This goes through the stub's format list handling, so RESET followed by other formats keeps
     * those later formats, while the game's version drops them.
     */
    public MutableComponent m_130944_(ChatFormatting... fs) { return m_6270_(style.m_131152_(fs)); }           // withStyle

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && contents.equals(m.contents) && style.equals(m.style) && siblings.equals(m.siblings);
    }
    @Override public int hashCode() { return Objects.hash(contents, style, siblings); }
    @Override public String toString() {
        return contents + (style.m_131179_() ? "" : ", style=" + style) + (siblings.isEmpty() ? "" : ", siblings=" + siblings);
    }
}
