// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A slider holding a value from 0 to 1; a click sets it from where the mouse is. */
public abstract class AbstractSliderButton extends net.minecraft.client.gui.components.AbstractWidget {
    protected double f_93577_; // value

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }
    protected abstract void m_5695_(); // updateMessage
    protected abstract void m_5697_(); // applyValue

    private void setValue(double value) {
        double old = f_93577_;
        f_93577_ = Math.max(0.0, Math.min(1.0, value));
        if (old != f_93577_) m_5697_();
        m_5695_();
    }
    private void setValueFromMouse(double mx) { setValue((mx - (m_252754_() + 4)) / (double) (f_93618_ - 8)); }
    @Override public void m_5716_(double mx, double my) { setValueFromMouse(mx); }
    @Override protected void m_7212_(double mx, double my, double dx, double dy) { setValueFromMouse(mx); }
    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        if (key != 263 && key != 262) return false; // left, right
        setValue(f_93577_ + (key == 263 ? -1.0F : 1.0F) / (f_93618_ - 8));
        return true;
    }
    /**
     * Only the label reaches the text output, whereas Minecraft's slider also draws its track and
     * the handle at the current value.
     */
    @Override protected void m_87963_(GuiGraphics g, int mx, int my, float partialTick) {
        g.m_280653_(font(), m_6035_(), m_252754_() + f_93618_ / 2, m_252907_() + (f_93619_ - 8) / 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }
}
