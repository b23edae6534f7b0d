package com.talnolix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.talnolix.TalnoLix;
import com.talnolix.entity.GMutant;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/** Renderer for the mutant strains — geo model, auto-glowing layer, and a render-only per-strain
 *  tint: a {@link Color} render color multiplied over the base texture. A pure white tint keeps
 *  the default color. The body and shadow scale with {@link GMutant#size()}. */
public class GMutantRenderer extends GeoEntityRenderer<GMutant> {

    public GMutantRenderer(EntityRendererProvider.Context context) {
        super(context, new DefaultedEntityGeoModel<>(TalnoLix.id("g_mutant"), true));
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        this.f_114477_ = 0.6F;
    }

    @Override
    public Color getRenderColor(GMutant animatable, float partialTick, int packedLight) {
        // The tint is a 24-bit RGB value; ofOpaque sets full alpha, so a tint never makes the body
        // translucent.
        int tint = animatable.strain().tint;
        return tint == 0xFFFFFF
                ? super.getRenderColor(animatable, partialTick, packedLight)   // pure white: unchanged
                : Color.ofOpaque(tint);
    }

    /** Scale the body with the strain and size the shadow to match; the entity's hitbox is
     *  left untouched. */
    @Override
    public void m_7392_(GMutant entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        // Example: a size of 1.5 gives a shadow radius of 0.9 and a body scaled by 1.5 on every
        // axis.
        float s = entity.size();
        this.f_114477_ = 0.6F * s;
        // Push and pop bracket the scale so it affects only this mutant.
        poseStack.m_85836_();
        poseStack.m_85841_(s, s, s);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }
}
