/*
 * Draws a Cell Titan from a GeckoLib model named by the caller, with an auto-glowing layer and a
 * uniform scale fixed at construction. Each draw wraps the parent render in a pushed pose scaled
 * by that factor.
 */
package com.talnolix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.talnolix.TalnoLix;
import com.talnolix.kaiju.CellTitan;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/** Shared renderer for Cell Titans — a geo model plus a fixed scale and an
 *  auto-glowing layer. */
public class CellTitanRenderer<T extends CellTitan> extends GeoEntityRenderer<T> {

    private final float scale;

    /**
     * With a scale of 2.0, the shadow radius becomes 1.6 × 2.0 = 3.2.
     */
    public CellTitanRenderer(EntityRendererProvider.Context context, String model, float scale) {
        super(context, new DefaultedEntityGeoModel<>(TalnoLix.id(model), false));
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        this.scale = scale;
        this.f_114477_ = 1.6F * scale;   // shadow grows with the scale
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        // Push before scaling and pop after the parent draw, so the scale stays inside this entity
        // and does not carry over to whatever is drawn next on the same stack.
        poseStack.m_85836_();
        poseStack.m_85841_(scale, scale, scale);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }
}
