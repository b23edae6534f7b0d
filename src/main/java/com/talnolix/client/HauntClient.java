package com.talnolix.client;

import com.talnolix.config.ClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * A flash of coloured light across the view when a haunt strikes.
 * Client only.
 *
 * <p>Intensity (full / soft / off) is a client-config option.
 */
public final class HauntClient {
    private HauntClient() {}

    /** How long the flash lasts, in ticks, at full and at soft intensity. */
    private static final float FULL_TICKS = 16f;
    private static final float SOFT_TICKS = 8f;

    /**
     * Starts far in the past so that no flash shows before the first call.
     */
    private static long flashAt = -1000;
    private static int flashRgb;

    /** Begin a flash now; the overlay reads the clock every frame. */
    public static void flash(int rgb) {
        Minecraft mc = Minecraft.m_91087_();
        // With no level there is no clock to read, so the call is ignored.
        if (mc.f_91073_ == null) return;
        flashAt = mc.f_91073_.m_46467_();
        flashRgb = rgb;
    }

    private static ClientConfig.HauntFlash mode() {
        try {
            return ClientConfig.HAUNT_FLASH.get();
        } catch (IllegalStateException notLoaded) {
            // Config not loaded yet: default to full.
            return ClientConfig.HauntFlash.FULL;
        }
    }

    /** The overlay; draws nothing when off or between flashes. */
    public static final IGuiOverlay OVERLAY = (gui, g, partialTick, width, height) -> {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || flashAt < 0) return;
        ClientConfig.HauntFlash mode = mode();
        if (mode == ClientConfig.HauntFlash.OFF) return;
        float length = mode == ClientConfig.HauntFlash.SOFT ? SOFT_TICKS : FULL_TICKS;
        // World ticks since the flash plus the partial tick give a smooth fade. At 8 ticks in at
        // full, t is 0.5.
        float t = ((mc.f_91073_.m_46467_() - flashAt) + partialTick) / length;
        // A negative t means the clock went backward, for example on a level change, and nothing
        // is drawn.
        if (t >= 1f || t < 0f) return;
        // Bright, then it fades out.
        float strength = mode == ClientConfig.HauntFlash.SOFT ? 0.25f : 0.9f;
        // At full with t = 0.5: 255 × 0.9 × 0.5 comes to an alpha of 114.
        int alpha = Mth.m_14045_((int) (255 * strength * (1f - t)), 0, 255);
        GuiGraphics gfx = g;
        gfx.m_280168_().m_85836_();
        // Pushed forward in depth so the wash lies over the other HUD elements.
        gfx.m_280168_().m_252880_(0, 0, 300);
        gfx.m_280509_(0, 0, width, height, (alpha << 24) | (flashRgb & 0xFFFFFF));
        gfx.m_280168_().m_85849_();
    };
}
