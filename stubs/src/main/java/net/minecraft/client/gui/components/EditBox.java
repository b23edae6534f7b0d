// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field: typing goes to the end of the text. */
public class EditBox extends net.minecraft.client.gui.components.AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    public String m_94155_() { return value; } // getValue
    /** setValue: kept when the filter accepts it, cut to the maximum length; the responder hears it. */
    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }
    public void m_94199_(int max) { maxLength = max; if (value.length() > max) m_94144_(value.substring(0, max)); } // setMaxLength
    public void m_94151_(Consumer<String> responder) { this.responder = responder; } // setResponder
    public void m_94153_(Predicate<String> filter) { this.filter = filter; }        // setFilter
    public void m_257771_(Component hint) { this.hint = hint; }                     // setHint
    public void m_94120_() {}                                                        // tick (cursor blink)
    /** insertText at the end */
    public void m_94164_(String text) {
        String next = value + text;
        if (next.length() > maxLength) next = next.substring(0, maxLength);
        if (filter.test(next)) m_94144_(next);
    }
    @Override public boolean m_5534_(char c, int modifiers) {
        // Unlike Minecraft, this accepts '§' and checks active rather than visible and editable.
        if (!f_93623_ || !m_93696_() || c < 32 || c == 127) return false;
        m_94164_(Character.toString(c));
        return true;
    }
    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        if (!f_93623_ || !m_93696_()) return false;
        if (key == 259 && !value.isEmpty()) { // backspace
            String next = value.substring(0, value.length() - 1);
            if (filter.test(next)) m_94144_(next);
            return true;
        }
        return key != 256 && key != 258; // Esc and Tab are left to the screen
    }
    /** renderWidget: the text, or the hint while empty. */
    @Override protected void m_87963_(GuiGraphics g, int mx, int my, float partialTick) {
        if (!value.isEmpty()) g.m_280056_(font(), value, m_252754_() + 4, m_252907_() + (f_93619_ - 8) / 2, 0xE0E0E0, true);
        else if (hint != null && !m_93696_()) g.m_280614_(font(), hint, m_252754_() + 4, m_252907_() + (f_93619_ - 8) / 2, 0x707070, false);
    }
}
