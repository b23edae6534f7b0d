/*
 * Draws the lantern host with a GeckoLib model whose assets resolve from the lantern_host id. An
 * auto-glowing layer is drawn over that model.
 */
package com.talnolix.client.renderer;

import com.talnolix.TalnoLix;
import com.talnolix.entity.LanternHost;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public class LanternHostRenderer extends GeoEntityRenderer<LanternHost> {
    public LanternHostRenderer(EntityRendererProvider.Context context) {
        super(context, new DefaultedEntityGeoModel<>(TalnoLix.id("lantern_host"), true));
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        // Shadow radius is a fixed 0.6 here, not derived from a scale as in the horned beast
        // renderer.
        this.f_114477_ = 0.6f;
    }
}
