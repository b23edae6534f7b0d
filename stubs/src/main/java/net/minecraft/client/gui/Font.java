// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/** A monospaced font: every character is 6 pixels wide, lines are 9 high. */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int f_92710_ = 9; // lineHeight

    /** The plain text of a sequence. */
    public static String textOf(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        seq.m_13731_((i, style, cp) -> { sb.appendCodePoint(cp); return true; });
        return sb.toString();
    }

    /**
     * Every character counts as 6 pixels, so "il" and "WW" measure the same, whereas Minecraft's
     * Font adds up each glyph's own advance width.
     */
    public int m_92895_(String text) { return text == null ? 0 : text.length() * CHAR_WIDTH; } // width(String)
    public int m_92852_(FormattedText text) { return m_92895_(text.getString()); }           // width(FormattedText)
    public int m_92724_(FormattedCharSequence text) { return m_92895_(textOf(text)); }       // width(FormattedCharSequence)
    public int width(String text) { return m_92895_(text); }
    public int width(FormattedText text) { return m_92852_(text); }
    public int width(FormattedCharSequence text) { return m_92724_(text); }

    /** plainSubstrByWidth: the longest start of the text that fits. */
    public String m_92834_(String text, int maxWidth) { return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth) / CHAR_WIDTH)); }
    public String plainSubstrByWidth(String text, int maxWidth) { return m_92834_(text, maxWidth); }
    /** substrByWidth */
    public FormattedText m_92854_(FormattedText text, int maxWidth) { return Component.m_237113_(m_92834_(text.getString(), maxWidth)); }

    /** split: word-wrapped lines no wider than maxWidth (a word longer than a line is cut). */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        // Each wrapped line carries the empty style, so the colours and formatting of the source
        // text are lost, whereas Minecraft's split keeps each piece's style.
        for (String s : wrap(text.getString(), maxWidth)) out.add(FormattedCharSequence.m_13714_(s, Style.f_131099_));
        return out;
    }
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) { return m_92923_(text, maxWidth); }
    /** wordWrapHeight */
    public int m_239133_(FormattedText text, int maxWidth) { return f_92710_ * wrap(text.getString(), maxWidth).size(); }
    public int wordWrapHeight(FormattedText text, int maxWidth) { return m_239133_(text, maxWidth); }

    /** drawInBatch (world text): nothing is drawn; answers the x after the text. */
    public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f matrix, MultiBufferSource buffers,
                         DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + m_92852_(text);
    }

    static List<String> wrap(String text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<String> lines = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                while (word.length() > perLine) {
                    if (line.length() > 0) { lines.add(line.toString()); line.setLength(0); }
                    lines.add(word.substring(0, perLine));
                    word = word.substring(perLine);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > perLine) { lines.add(line.toString()); line.setLength(0); }
                else if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET;
    }
}
