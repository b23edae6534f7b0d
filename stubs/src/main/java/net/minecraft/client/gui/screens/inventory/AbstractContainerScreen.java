// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/** A screen over a menu: a background, the slots at their places and labels. */
public abstract class AbstractContainerScreen<T extends net.minecraft.world.inventory.AbstractContainerMenu> extends net.minecraft.client.gui.screens.Screen implements MenuAccess<T> {
    protected final T f_97732_;                // menu
    protected final Component f_169604_;       // playerInventoryTitle
    protected int f_97726_ = 176, f_97727_ = 166; // imageWidth, imageHeight
    protected int f_97728_ = 8, f_97729_ = 6;  // titleLabelX, titleLabelY
    protected int f_97730_ = 8, f_97731_;      // inventoryLabelX, inventoryLabelY
    protected int f_97735_, f_97736_;          // leftPos, topPos
    protected Slot f_97734_;                   // hoveredSlot

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.f_169604_ = Component.m_237115_("container.inventory");
        this.f_97731_ = f_97727_ - 94;
    }
    @Override public T m_6262_() { return f_97732_; } // getMenu

    /** init: centres the image. */
    @Override protected void m_7856_() {
        f_97735_ = (f_96543_ - f_97726_) / 2;
        f_97736_ = (f_96544_ - f_97727_) / 2;
        super.m_7856_();
    }
    protected abstract void m_7286_(GuiGraphics g, float partialTick, int mx, int my); // renderBg
    /** renderLabels: the title and the inventory title. */
    protected void m_280003_(GuiGraphics g, int mx, int my) {
        g.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, 0x404040, false);
        g.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, 0x404040, false);
    }
    /** renderTooltip: the hovered slot's item. */
    protected void m_280072_(GuiGraphics g, int mx, int my) {
        if (f_97734_ != null && f_97734_.m_6657_()) g.m_280153_(f_96547_, f_97734_.m_7993_(), mx, my);
    }
    /** render: background, widgets, then labels; finds the slot under the mouse. */
    @Override public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        m_7286_(g, partialTick, mx, my);
        super.m_88315_(g, mx, my, partialTick);
        f_97734_ = null;
        for (Slot s : f_97732_.f_38839_) {
            int x = f_97735_ + s.f_40220_, y = f_97736_ + s.f_40221_;
            if (s.m_6659_() && mx >= x - 1 && mx < x + 17 && my >= y - 1 && my < y + 17) f_97734_ = s;
        }
        m_280003_(g, mx, my);
    }
    protected void m_181908_() {} // containerTick
    /**
     * Ticks always; Minecraft closes the menu instead when the player is dead or removed.
     */
    @Override public void m_86600_() { super.m_86600_(); m_181908_(); }
    @Override public boolean isPauseScreen() { return false; }
    /** onClose: the player closes its menu (the server told), then the screen closes. */
    @Override public void onClose() {
        if (f_96541_.f_91074_ != null) f_96541_.f_91074_.m_6915_();
        super.onClose();
    }
}
