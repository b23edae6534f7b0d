/*
 * Draws a toast with an item icon on the left, a title tinted in the caller's color and a white
 * second line. It keeps reporting SHOW until the given number of milliseconds has passed since it
 * became visible.
 */
package com.talnolix.rift.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Lightweight toast with an icon, a colored title and one line of text. */
public class GateToast implements Toast {
    private final Component title;
    private final Component line;
    private final ItemStack icon;
    private final long showMs;
    private final int titleColor;

    public GateToast(Component title, Component line, ItemStack icon, int titleColor, long showMs) {
        this.title = title;
        this.line = line;
        this.icon = icon;
        this.titleColor = titleColor;
        this.showMs = showMs;
    }

    /**
     * The width matches the two background slices drawn below: 160 plus 60 pixels.
     */
    @Override public int m_7828_() { return 220; }

    @Override
    public Visibility m_7172_(GuiGraphics g, ToastComponent toasts, long timeSinceLastVisible) {
        // The background is made from two slices of the toast texture: the left 160 pixels, then a
        // 60-pixel right end starting at x 160.
        g.m_280218_(f_94893_, 0, 0, 0, 32, 160, 32);
        g.m_280218_(f_94893_, 160, 0, 100, 32, 60, 32);
        g.m_280203_(icon, 8, 8);
        g.m_280614_(toasts.m_94929_().f_91062_, title, 30, 7, titleColor, false);
        g.m_280614_(toasts.m_94929_().f_91062_, line, 30, 18, 0xFFFFFF, false);
        // With 9000 from ClientPopup, the toast hides once 9 seconds of visibility have passed.
        return timeSinceLastVisible >= showMs ? Visibility.HIDE : Visibility.SHOW;
    }
}
