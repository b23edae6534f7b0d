// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * A screen: a title, a size and widgets. Minecraft.setScreen sizes it and runs init. The mod writes some
 * members by their readable names (init, render, onClose, ...): the SRG member is the one the host calls and
 * passes on to the readable one, so an override under either name takes part. The fields width/height/font/title
 * are kept under both names and set together.
 */
public class Screen extends net.minecraft.client.gui.components.events.AbstractContainerEventHandler {
    protected final Component f_96539_, title; // title
    protected Minecraft f_96541_;              // minecraft
    protected Font f_96547_, font;             // font
    public int f_96543_, width;                // width
    public int f_96544_, height;               // height
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private final List<AbstractWidget> children = new ArrayList<>();

    protected Screen(Component title) { this.f_96539_ = this.title = title; }

    /** init(minecraft, width, height): sizes the screen and builds its widgets afresh. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = this.font = minecraft.f_91062_;
        this.f_96543_ = this.width = width;
        this.f_96544_ = this.height = height;
        m_232761_();
    }
    protected void m_7856_() { init(); } // init
    protected void init() {}
    /** rebuildWidgets */
    protected void m_232761_() { m_169413_(); m_7522_(null); m_7856_(); }
    public void m_274333_() {} // added
    public void m_7861_() {}   // removed
    public void m_86600_() {}  // tick

    public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) { render(g, mx, my, partialTick); } // render
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        for (AbstractWidget w : List.copyOf(renderables)) w.m_88315_(g, mx, my, partialTick);
    }
    public void m_280273_(GuiGraphics g) { renderBackground(g); } // renderBackground
    /**
     * Draws nothing here; Minecraft's Screen darkens the view or draws the dirt background.
     */
    public void renderBackground(GuiGraphics g) {}

    public void m_7379_() { onClose(); } // onClose
    public void onClose() { f_96541_.m_91152_(null); }
    public boolean m_7043_() { return isPauseScreen(); } // isPauseScreen
    public boolean isPauseScreen() { return true; }
    public boolean m_6913_() { return true; } // shouldCloseOnEsc
    /**
     * Only Escape is handled here; Minecraft's Screen also moves focus with Tab and the arrow
     * keys.
     */
    @Override public boolean m_7933_(int key, int scan, int modifiers) { // keyPressed
        if (key == 256 && m_6913_()) { m_7379_(); return true; }
        return super.m_7933_(key, scan, modifiers);
    }

    protected <T extends AbstractWidget> T m_142416_(T widget) { renderables.add(widget); children.add(widget); return widget; } // addRenderableWidget
    protected <T extends AbstractWidget> T addRenderableWidget(T widget) { return m_142416_(widget); }
    protected <T extends AbstractWidget> T m_7787_(T widget) { children.add(widget); return widget; } // addWidget
    protected void m_169411_(AbstractWidget widget) { renderables.remove(widget); children.remove(widget); } // removeWidget
    protected void m_169413_() { renderables.clear(); children.clear(); } // clearWidgets
    @Override public List<AbstractWidget> m_6702_() { return children; } // children

    public static boolean m_96638_() { return InputConstants.HELD.contains(340) || InputConstants.HELD.contains(344); } // hasShiftDown

    // ---- stand-in host ----
    /** The active, visible widget whose message reads {@code label} (exact first, then ignoring case), or null. */
    public AbstractWidget findWidget(String label) {
        for (AbstractWidget w : children) if (w.f_93623_ && w.f_93624_ && w.m_6035_() != null && w.m_6035_().getString().equals(label)) return w;
        for (AbstractWidget w : children) if (w.f_93623_ && w.f_93624_ && w.m_6035_() != null && w.m_6035_().getString().trim().equalsIgnoreCase(label.trim())) return w;
        return null;
    }
    /** Presses the widget with that label as a click on it would; false when there is none. */
    public boolean pressWidget(String label) {
        AbstractWidget w = findWidget(label);
        if (w == null) return false;
        double x = w.m_252754_() + w.m_5711_() / 2.0, y = w.m_252907_() + w.m_93694_() / 2.0;
        return m_6375_(x, y, 0) || w.press(); // a screen that keeps the click to itself: press the widget directly
    }
    /** Presses the n-th (from 1) active, visible widget with that label (ignoring case), as pressWidget does; false when there are fewer. */
    public boolean pressWidget(String label, int n) {
        List<AbstractWidget> found = new ArrayList<>();
        for (AbstractWidget w : children) if (w.f_93623_ && w.f_93624_ && w.m_6035_() != null && w.m_6035_().getString().trim().equalsIgnoreCase(label.trim())) found.add(w);
        if (n < 1 || n > found.size()) return false;
        AbstractWidget w = found.get(n - 1);
        return m_6375_(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0, 0) || w.press();
    }
}
