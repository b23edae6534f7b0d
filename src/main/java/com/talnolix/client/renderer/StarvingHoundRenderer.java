/*
 * Draws the starving hound with a GeckoLib model whose assets resolve from the starving_hound id.
 * An auto-glowing layer is drawn on top.
 */
package com.talnolix.client.renderer;

import com.talnolix.TalnoLix;
import com.talnolix.entity.StarvingHound;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public class StarvingHoundRenderer extends GeoEntityRenderer<StarvingHound> {
    public StarvingHoundRenderer(EntityRendererProvider.Context context) {
        super(context, new DefaultedEntityGeoModel<>(TalnoLix.id("starving_hound"), true));
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        // Shadow radius is fixed at 0.5 and not tied to any model scale.
        this.f_114477_ = 0.5f;
    }
}
