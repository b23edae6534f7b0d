package com.talnolix.dream.client;

import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * One region's client-side HUD: text lines, with optional fog and screen tint.
 */
public interface RegionHud {

    /** Already-styled so the overlay stays region-agnostic. */
    record Line(Component text, int color) {}

    /**
     * Appends this region's lines to out in the order they should be drawn.
     */
    void lines(LocalPlayer player, List<Line> out);

    /** Fog far distance; negative means no override. Default none. */
    default float fogFar(LocalPlayer player) {
        return -1f;
    }

    /**
     * Only read when fogFar overrides; returns RGB in 0 to 1, null by default.
     */
    default float[] fogColor(LocalPlayer player) {
        return null;
    }

    /** ARGB wash over the whole screen. Default clear. */
    default int tint(LocalPlayer player) {
        return 0;
    }
}
