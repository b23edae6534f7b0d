/*
 * Draws the Eclipse Tyrant from one GeckoLib model at double size, with an auto-glowing layer.
 * Each frame it picks one of two textures from the entity's frost flag. Because the texture is
 * looked up on every draw, a change of the flag shows on the next frame without rebuilding the
 * renderer.
 */
package com.talnolix.client.renderer;

import com.talnolix.TalnoLix;
import com.talnolix.entity.EclipseTyrant;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public class EclipseTyrantRenderer extends GeoEntityRenderer<EclipseTyrant> {

    private static final ResourceLocation BLAZE = TalnoLix.id("textures/entity/eclipse_tyrant.png");
    private static final ResourceLocation FROST = TalnoLix.id("textures/entity/eclipse_tyrant_frost.png");

    public EclipseTyrantRenderer(EntityRendererProvider.Context context) {
        // The frost variant swaps the whole texture via the texture resource override
        // (no second model needed).
        super(context, new DefaultedEntityGeoModel<EclipseTyrant>(
                TalnoLix.id("eclipse_tyrant"), true) {
            @Override
            public ResourceLocation getTextureResource(EclipseTyrant animatable) {
                return animatable.isFrost() ? FROST : BLAZE;
            }
        });
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        // Scale and shadow radius are set once here and never changed per frame.
        this.withScale(2.0F);
        this.f_114477_ = 2.4F;
    }
}
