// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A widget: a box with a message that can be shown, enabled, focused and clicked. */
public abstract class AbstractWidget {
    protected int f_93618_, f_93619_;  // width, height
    private int x, y;
    private Component message;
    public boolean f_93623_ = true;    // active
    public boolean f_93624_ = true;    // visible
    protected boolean f_93622_;        // isHovered
    private boolean focused;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x; this.y = y; this.f_93618_ = width; this.f_93619_ = height; this.message = message;
    }

    /** render: only visible widgets draw. */
    public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        if (!f_93624_) return;
        f_93622_ = mx >= x && my >= y && mx < x + f_93618_ && my < y + f_93619_;
        // The tooltip set on the widget is never shown, unlike Minecraft, which shows it while the
        // widget is hovered.
        m_87963_(g, mx, my, partialTick);
    }
    protected abstract void m_87963_(GuiGraphics g, int mx, int my, float partialTick); // renderWidget
    protected static Font font() { return Minecraft.m_91087_().f_91062_; }

    public int m_252754_() { return x; }             // getX
    public int m_252907_() { return y; }             // getY
    public void m_252865_(int x) { this.x = x; }     // setX
    public void m_253211_(int y) { this.y = y; }     // setY
    public int m_5711_() { return f_93618_; }        // getWidth
    public int m_93694_() { return f_93619_; }       // getHeight
    public void m_93674_(int width) { f_93618_ = width; } // setWidth
    public Component m_6035_() { return message; }   // getMessage
    public void m_93666_(Component message) { this.message = message; } // setMessage
    public void m_257544_(Tooltip tooltip) { this.tooltip = tooltip; }  // setTooltip
    public boolean m_93696_() { return focused; }    // isFocused
    public void m_93692_(boolean focused) { this.focused = focused; } // setFocused

    /** isMouseOver */
    public boolean m_5953_(double mx, double my) { return f_93623_ && f_93624_ && mx >= x && my >= y && mx < x + f_93618_ && my < y + f_93619_; }
    /** mouseClicked: a left click inside an active, visible widget. */
    public boolean m_6375_(double mx, double my, int button) {
        if (!f_93623_ || !f_93624_ || button != 0 || !m_5953_(mx, my)) return false;
        m_5716_(mx, my);
        return true;
    }
    public void m_5716_(double mx, double my) {}     // onClick
    public boolean m_6348_(double mx, double my, int button) { if (button == 0) m_7691_(mx, my); return button == 0; } // mouseReleased
    public void m_7691_(double mx, double my) {}     // onRelease
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) { if (button == 0) m_7212_(mx, my, dx, dy); return button == 0; } // mouseDragged
    protected void m_7212_(double mx, double my, double dx, double dy) {} // onDrag
    public boolean m_6050_(double mx, double my, double delta) { return false; } // mouseScrolled
    public boolean m_7933_(int key, int scan, int modifiers) { return false; }   // keyPressed
    public boolean m_5534_(char c, int modifiers) { return false; }              // charTyped

    /** Stand-in host: a click at the widget's centre, as a player would press it; false when inactive or hidden. */
    public boolean press() { return m_6375_(x + f_93618_ / 2.0, y + f_93619_ / 2.0, 0); }
}
