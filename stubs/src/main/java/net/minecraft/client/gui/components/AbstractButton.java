// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A widget that does something when clicked or when Enter/Space is pressed on it. */
public abstract class AbstractButton extends net.minecraft.client.gui.components.AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    public abstract void m_5691_(); // onPress
    @Override public void m_5716_(double mx, double my) { m_5691_(); }
    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        if (!f_93623_ || !f_93624_ || (key != 257 && key != 32 && key != 335)) return false;
        m_5691_();
        return true;
    }
    /** renderWidget: the label. */
    @Override protected void m_87963_(GuiGraphics g, int mx, int my, float partialTick) {
        g.m_280653_(font(), m_6035_(), m_252754_() + f_93618_ / 2, m_252907_() + (f_93619_ - 8) / 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }
}
