/*
 * Runs as a GUI overlay only while the local player and level exist, the f_92062_ option is off,
 * and the level is the dream realm. It looks up the Region at the player's x/z and asks RegionHuds
 * for that region's hud; a region with no hud draws nothing. The hud's tint is painted first, and
 * its lines are then collected into a fresh list and drawn top to bottom.
 */
package com.talnolix.dream.client;

import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.Regions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Draws the current dream region's screen tint and its HUD lines, right-aligned.
 */
public final class DreamHudOverlay implements IGuiOverlay {

    /**
     * Single shared instance; the private constructor below means no other can be made.
     */
    public static final DreamHudOverlay INSTANCE = new DreamHudOverlay();

    private DreamHudOverlay() {
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick,
                       int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return;
        if (mc.f_91073_.m_46472_() != DreamDimensions.DREAM_REALM) return;

        Region region = Regions.at(mc.f_91074_.m_20185_(), mc.f_91074_.m_20189_());
        RegionHud hud = RegionHuds.get(region);
        if (hud == null) return;

        int wash = hud.tint(mc.f_91074_);
        if (wash != 0) g.m_280509_(0, 0, width, height, wash);
        // the tint stays on the debug screen, the lines do not
        if (mc.f_91066_.f_92063_) return;

        List<RegionHud.Line> lines = new ArrayList<>(4);
        hud.lines(mc.f_91074_, lines);

        // Lines start 18 pixels from the top and step down 11 pixels each.
        int y = 18;
        for (RegionHud.Line line : lines) {
            int x = width - mc.f_91062_.m_92852_(line.text()) - 6;
            g.m_280614_(mc.f_91062_, line.text(), x, y, line.color(), true);
            y += 11;
        }
    }
}
