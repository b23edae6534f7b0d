package com.talnolix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * The horror effects painted over the HUD: a haze veil, screen static, and
 * the Seven Days countdown at the top.
 *
 * <p>The static is a dark wash with grey cells scattered over it,
 * {@link #CELLS_PER_FRAME} of them, re-rolled every frame.
 */
public final class HorrorHudOverlay implements IGuiOverlay {
    public static final HorrorHudOverlay INSTANCE = new HorrorHudOverlay();

    /** The size of one square of static, in GUI pixels. */
    private static final int CELL = 6;
    /** How many squares repaint each frame. */
    private static final int CELLS_PER_FRAME = 500;
    /** A faint pale veil over the whole screen. */
    private static final int HAZE = 0x30B0A8C0;
    /** From this many seconds left the countdown turns urgent. */
    private static final int CURSE_NEAR = 60;
    private static final int CURSE_TEXT = 0xFFC8D8E0;
    private static final int CURSE_URGENT = 0xFFE8503C;

    private final RandomSource random = RandomSource.m_216327_();

    /** Depth at which the overlay is drawn, in front of the rest of the HUD. */
    private static final float IN_FRONT = 200f;

    private HorrorHudOverlay() {}

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        // F1 turns the rest of the HUD off; it should turn this off too.
        if (mc.f_91066_.f_92062_) return;

        g.m_280168_().m_85836_();
        // Drawn at depth 200 so it lies over the rest of the HUD.
        g.m_280168_().m_252880_(0, 0, IN_FRONT);
        if (HorrorClient.haze) g.m_280509_(0, 0, width, height, HAZE);
        if (HorrorClient.staticTicks > 0) drawStatic(g, width, height);
        if (HorrorClient.curseSeconds > 0) {
            int seconds = HorrorClient.curseSeconds;
            Component line = Component.m_237110_("hud.shadowslave.seven_days",
                    seconds / 60, String.format("%02d", seconds % 60));
            g.m_280653_(mc.f_91062_, line, width / 2, 6,
                    seconds <= CURSE_NEAR ? CURSE_URGENT : CURSE_TEXT);
        }
        g.m_280168_().m_85849_();
    }

    private void drawStatic(GuiGraphics g, int width, int height) {
        // The wash itself: nearly black, with a hint of cold.
        g.m_280509_(0, 0, width, height, 0x60101014);
        for (int i = 0; i < CELLS_PER_FRAME; i++) {
            // The cells snap to a 6 pixel grid. The floor of 1 keeps the bound positive on a tiny
            // window.
            int x = random.m_188503_(Math.max(width / CELL, 1)) * CELL;
            int y = random.m_188503_(Math.max(height / CELL, 1)) * CELL;
            // Grey runs from 0x5A to 0xFE, so every value stays within one byte.
            int grey = 0x5A + random.m_188503_(0xA5);
            g.m_280509_(x, y, x + CELL, y + CELL, 0x90_000000 | grey << 16 | grey << 8 | grey);
        }
    }
}
