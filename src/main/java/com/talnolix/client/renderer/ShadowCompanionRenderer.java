/*
 * Draws the shadow companion with a GeckoLib model from the shadow_companion id and an
 * auto-glowing layer. The base model's render type is overridden so it comes from the texture
 * alone.
 */
package com.talnolix.client.renderer;

import com.talnolix.TalnoLix;
import com.talnolix.entity.ShadowCompanion;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public class ShadowCompanionRenderer extends GeoEntityRenderer<ShadowCompanion> {
    public ShadowCompanionRenderer(EntityRendererProvider.Context context) {
        super(context, new DefaultedEntityGeoModel<>(TalnoLix.id("shadow_companion"), true));
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        // Shadow radius is a fixed 0.3, smaller than the 0.5 used by most of the other renderers
        // here.
        this.f_114477_ = 0.3f;
    }

    /**
     * Replaces GeckoLib's default render-type choice for the main model. The result depends only
     * on the texture; the animatable, buffer source and partial tick are ignored.
     */
    @Override
    public RenderType getRenderType(ShadowCompanion animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        return RenderType.m_110473_(texture);
    }
}
