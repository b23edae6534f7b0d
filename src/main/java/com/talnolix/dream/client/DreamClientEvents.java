package com.talnolix.dream.client;

import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.region.Regions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client fog for the dream realm. While the player is in the dream dimension, the
 * {@link RegionHud} of the region they stand in decides the fog distance and colour;
 * a negative fog distance leaves the fog untouched.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class DreamClientEvents {

    private static RegionHud hud(LocalPlayer p) {
        // Null outside the dream dimension or with no player, so the fog handlers leave vanilla
        // fog alone.
        if (p == null || p.m_9236_().m_46472_() != DreamDimensions.DREAM_REALM) return null;
        return RegionHuds.get(Regions.at(p.m_20185_(), p.m_20189_()));
    }

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        RegionHud region = hud(p);
        if (region == null) return;
        float far = region.fogFar(p);
        // A negative distance from the region means no fog change.
        if (far < 0.0F) return;

        // Pull the near plane to the camera; cancelling makes the renderer use these planes.
        event.setNearPlaneDistance(0.0F);
        // Takes the nearer of the two distances, so mist never pushes the fog further out than
        // vanilla.
        event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(), far));
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        RegionHud region = hud(p);
        // The colour is only applied while the same region is also setting a fog distance, so
        // colour and distance stay paired.
        if (region == null || region.fogFar(p) < 0.0F) return;
        float[] c = region.fogColor(p);
        // A null colour keeps vanilla colour while still allowing the fog distance.
        if (c == null) return;
        event.setRed(c[0]);
        event.setGreen(c[1]);
        event.setBlue(c[2]);
    }

    private DreamClientEvents() {}
}
