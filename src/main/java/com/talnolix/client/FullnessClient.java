/*
 * Holds a 0 to 100 fullness value and uses it to wash the screen with a near-white flash and to
 * suppress interface parts in steps: name tags from 40, boss bars and the first tooltip line from
 * 60, the listed bars from 80, and the hotbar from 95. The flash overlay eases a separate shown
 * value toward value, so changes fade in. Logging out resets both values.
 */
package com.talnolix.client;

import com.talnolix.config.ClientConfig;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side fullness effects: screen flash and hiding name tags, boss bars, tooltips and HUD. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class FullnessClient {

    /**
     * Kept within 0 to 100 by set; every threshold compares against this raw value, not the
     * smoothed one.
     */
    private static int value;
    /**
     * Smoothed copy that advances only when OVERLAY runs.
     */
    private static float shown;

    private FullnessClient() {
    }

    public static void set(int v) {
        value = Mth.m_14045_(v, 0, 100);
    }

    public static int value() {
        return value;
    }

    /** Flash mode from config, defaulting to FULL if the config isn't loaded. */
    private static ClientConfig.HauntFlash mode() {
        try {
            return ClientConfig.HAUNT_FLASH.get();
        } catch (IllegalStateException notLoaded) {
            return ClientConfig.HauntFlash.FULL;
        }
    }

    public static final IGuiOverlay OVERLAY = (gui, g, partialTick, width, height) -> {
        // Smoothly approach the live value.
        shown += (value - shown) * 0.1f;
        // Below 20, or with no world loaded, nothing is drawn, but shown has already advanced.
        if (shown < 20 || Minecraft.m_91087_().f_91073_ == null) return;
        ClientConfig.HauntFlash mode = mode();
        if (mode == ClientConfig.HauntFlash.OFF) return;
        // Linear flash; FULL is stronger than SOFT.
        float max = mode == ClientConfig.HauntFlash.SOFT ? 0.3f : 0.7f;
        // Rises linearly from 0 at 20 to max at 100; at shown 60 in FULL mode the intensity is
        // 0.35, giving alpha 89.
        float intensity = ((shown - 20) / 80f) * max;
        int alpha = Mth.m_14045_((int) (255 * intensity), 0, 255);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 200);
        // Alpha occupies the top byte of the ARGB colour, over a near-white base.
        g.m_280509_(0, 0, width, height, (alpha << 24) | 0xF4F4F4);
        g.m_280168_().m_85849_();
    };

    // Hide more of the interface as fullness rises.

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        if (value >= 40) event.setResult(Event.Result.DENY);
    }

    @SubscribeEvent
    public static void onBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        if (value >= 60) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        // Only the first line is replaced, with a space, so the tooltip still appears without its
        // name; an empty tooltip is skipped because set(0) would be out of range.
        if (value >= 60 && !event.getToolTip().isEmpty()) {
            event.getToolTip().set(0, Component.m_237113_(" "));
        }
    }

    private static final Set<ResourceLocation> HUD = Set.of(
            VanillaGuiOverlay.PLAYER_HEALTH.id(),
            VanillaGuiOverlay.FOOD_LEVEL.id(),
            VanillaGuiOverlay.ARMOR_LEVEL.id(),
            VanillaGuiOverlay.AIR_LEVEL.id(),
            VanillaGuiOverlay.EXPERIENCE_BAR.id(),
            VanillaGuiOverlay.MOUNT_HEALTH.id());

    @SubscribeEvent
    public static void onHud(RenderGuiOverlayEvent.Pre event) {
        // The listed bars hide from 80, while the hotbar hides only from 95.
        if (value >= 80 && HUD.contains(event.getOverlay().id())) {
            event.setCanceled(true);
        } else if (value >= 95 && event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) {
            event.setCanceled(true);
        }
    }

    /** Leaving the world must not strand the last fullness value (sky flash, suppressed HUD). */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        value = 0;
        shown = 0;
    }
}
