/*
 * Builds the GeckoLib renderer for the carapace scavenger from the model, animation and texture
 * paths DefaultedEntityGeoModel derives from the id "carapace_scavenger". It adds an auto-glowing
 * layer and sets a 0.9 shadow radius.
 */
package com.talnolix.dream.client;

import com.talnolix.TalnoLix;
import com.talnolix.dream.entity.CarapaceScavenger;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/** Renders a {@link CarapaceScavenger} with its GeckoLib model and a glow layer. */
public class CarapaceScavengerRenderer extends GeoEntityRenderer<CarapaceScavenger> {

    public CarapaceScavengerRenderer(EntityRendererProvider.Context context) {
        super(context, new DefaultedEntityGeoModel<>(TalnoLix.id("carapace_scavenger")));
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        this.f_114477_ = 0.9F; // shadow radius
    }
}
