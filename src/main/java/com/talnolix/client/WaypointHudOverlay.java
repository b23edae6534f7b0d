package com.talnolix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Compact waypoint list under the soul HUD: a direction arrow and the distance for each waypoint
 * in the current dimension.
 *
 * <p>Deliberately NOT a minimap: a row of directional arrows plus distances is all a waypoint
 * marker needs.
 */
public final class WaypointHudOverlay implements IGuiOverlay {
    public static final WaypointHudOverlay INSTANCE = new WaypointHudOverlay();

    /**
     * Eight compass arrows clockwise from straight ahead, 45 degrees apart.
     */
    private static final String[] ARROWS = {"\u2191", "\u2197", "\u2192", "\u2198", "\u2193",
            "\u2199", "\u2190", "\u2196"};

    private WaypointHudOverlay() {
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Also hidden while the debug screen is open, so the two do not overlap.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_
                || mc.f_91066_.f_92063_ || !WaypointClient.shown()) {
            return;
        }

        // Just under the soul HUD: it already owns the corner.
        int y = Math.max(6, SoulHudOverlay.bottom() + 4);
        for (WaypointClient.Waypoint w : WaypointClient.here()) {
            double dx = w.pos().m_123341_() + 0.5 - mc.f_91074_.m_20185_();
            double dz = w.pos().m_123343_() + 0.5 - mc.f_91074_.m_20189_();
            double distance = Math.sqrt(dx * dx + dz * dz);
            // Within 3 blocks the direction is unstable, so the row is dropped; the world label
            // still shows.
            if (distance < 3.0) {
                continue; // you are at it; an arrow pointing at your feet is noise
            }
            // Bearing to the waypoint as a yaw angle, minus the way the player faces, so the
            // arrows rotate as the player turns.
            float facing = (float) Math.toDegrees(Math.atan2(-dx, dz));
            // Wrapped to -180..180 degrees.
            float turn = Mth.m_14177_(facing - mc.f_91074_.m_146908_());
            // Rounds to the nearest of eight sectors; floorMod maps a negative index, e.g. -90
            // degrees gives -2, to 6, the left arrow.
            String arrow = ARROWS[Math.floorMod(Math.round(turn / 45f), 8)];

            Component line = Component.m_237113_(arrow + " ").m_7220_(WaypointClient.text(w, distance));
            g.m_280614_(mc.f_91062_, line, 6, y, 0xFF000000 | w.color(), true);
            // One 10px line per waypoint.
            y += 10;
        }
    }
}
