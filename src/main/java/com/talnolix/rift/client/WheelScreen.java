/*
 * Shows the book's slots as a ring around the screen centre and highlights the slot in the mouse's
 * direction. A click away from the centre sends code 1 and then code 2 for that slot, then closes
 * the screen. Each tick it checks whether the key bound to WeaveKeys.WHEEL is still down and
 * closes once it is not.
 */
package com.talnolix.rift.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** A held radial of the book slots; click a slot to select and cast it, closes when the bind is released. */
public class WheelScreen extends Screen {
    /**
     * Ring radius in pixels. Slot i is drawn at angle 2πi/n clockwise from straight up, the same
     * layout hovered assumes.
     */
    private static final int R = 70;

    public WheelScreen() {
        super(Component.m_237115_("key.ssriftbound.weave_wheel"));
    }

    @Override public boolean m_7043_() { return false; }

    /**
     * At least 1, so the sector maths in hovered never divides by zero.
     */
    private int slots() { return Math.max(1, ClientWeave.book().size()); }

    private int hovered(int mx, int my) {
        double dx = mx - f_96543_ / 2.0, dy = my - f_96544_ / 2.0;
        // A 16-pixel dead zone at the centre selects nothing.
        if (Math.sqrt(dx * dx + dy * dy) < 16) return -1;
        double a = Math.atan2(dx, -dy);            // 0 = up, clockwise
        if (a < 0) a += Math.PI * 2;
        int n = slots();
        // Adding half a sector centres each sector on its slot, and % n folds the last half-sector
        // back to slot 0. Example with n = 4: an angle of 0.7 rad gives floor(1.49 / 1.57) = 0 and
        // 0.8 rad gives 1, so the boundary sits at 45 degrees.
        return (int) Math.floor((a + Math.PI / n) / (Math.PI * 2 / n)) % n;
    }

    @Override public void m_86600_() {
        // Close when the bind is released.
        Minecraft mc = Minecraft.m_91087_();
        // Reads only the raw key code of the binding, so the wheel stays open after ALT alone is
        // released.
        if (!InputConstants.m_84830_(mc.m_91268_().m_85439_(), WeaveKeys.WHEEL.getKey().m_84873_())) {
            m_7379_();
        }
    }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        int cx = f_96543_ / 2, cy = f_96544_ / 2, n = slots();
        int hot = hovered(mx, my);
        g.m_280509_(cx - 3, cy - 3, cx + 3, cy + 3, -10825528);
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / n;
            int x = cx + (int) Math.round(Math.sin(a) * R);
            int y = cy - (int) Math.round(Math.cos(a) * R);
            CompoundTag s = ClientWeave.book().m_128728_(i);
            boolean filled = !s.m_128461_("form").isEmpty() && !s.m_128461_("elem").isEmpty();
            int cd = s.m_128451_("cd");
            int bg = i == hot ? -13090212 : i == ClientWeave.selected() ? -14730694 : -15262678;
            // Keeps the chosen colour's RGB but forces its alpha to 0xE0.
            g.m_280509_(x - 34, y - 12, x + 34, y + 12, 0xE0000000 | (bg & 0xFFFFFF));
            g.m_280509_(x - 34, y - 12, x + 34, y - 11, -12958368);
            Component t = filled ? Component.m_237113_(f_96547_.m_92834_(s.m_128461_("title"), 64))
                    : Component.m_237115_("ssriftbound.weave.empty");
            g.m_280653_(f_96547_, t, x, y - 8, filled ? -1 : -10064254);
            if (filled) {
                g.m_280137_(f_96547_, cd > 0 ? cd / 20 + 1 + "s" : String.valueOf(s.m_128451_("cost")),
                        x, y + 2, cd > 0 ? -40864 : -7695448);
            }
        }
    }

    @Override public boolean m_6375_(double mx, double my, int button) {
        int h = hovered((int) mx, (int) my);
        if (h >= 0) {
            ClientWeave.send(1, String.valueOf(h));
            ClientWeave.send(2, String.valueOf(h));
            m_7379_();
        }
        // Always returns true, so even a centre click is consumed without any action.
        return true;
    }

}
