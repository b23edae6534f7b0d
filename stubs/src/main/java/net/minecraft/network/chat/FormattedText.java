// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.List;

/** A piece of text; only its plain string matters here. */
public interface FormattedText {
    FormattedText f_130760_ = () -> "";                                                   // EMPTY

    String getString();

    static FormattedText m_130775_(String text) { return () -> text; }                   // of
    static FormattedText m_130773_(FormattedText... parts) { return m_130774_(List.of(parts)); } // composite
    static FormattedText m_130774_(List<? extends FormattedText> parts) {                 // composite
        return () -> { StringBuilder sb = new StringBuilder(); for (FormattedText p : parts) sb.append(p.getString()); return sb.toString(); };
    }
}
