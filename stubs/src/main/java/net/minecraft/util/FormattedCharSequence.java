// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

// Styled text fed one code point at a time to a sink (stop when the sink returns false).
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = sink -> true; // EMPTY

    boolean m_13731_(FormattedCharSink sink); // accept

    static FormattedCharSequence m_13714_(String text, Style style) { // forward
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                // Minecraft sends U+FFFD for a lone surrogate; this passes it on.
                int cp = text.codePointAt(i);
                if (!sink.m_6411_(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }
}
