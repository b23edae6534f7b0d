/*
 * Draws the Frozen Dead from its GeckoLib model with two layers: an auto-glowing layer and an item
 * layer. For each bone, the item layer asks for a stack; every bone but the hand bone gets null.
 * The hand bone's main-hand stack is drawn in the right-hand third-person transform after being
 * rotated to fit the bone.
 */
package com.talnolix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.talnolix.TalnoLix;
import com.talnolix.entity.FrozenDead;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.renderer.layer.BlockAndItemGeoLayer;

/**
 * Renderer for {@link FrozenDead}. The held item is not baked into the model:
 * {@link BlockAndItemGeoLayer} draws whatever is in the main hand at the
 * {@code right_item} bone.
 */
public class FrozenDeadRenderer extends GeoEntityRenderer<FrozenDead> {

    /**
     * The comparison is an exact equals on the bone name, so this must match a bone in the model
     * or no item is ever drawn.
     */
    private static final String HAND_BONE = "right_item";

    public FrozenDeadRenderer(EntityRendererProvider.Context context) {
        super(context, new DefaultedEntityGeoModel<>(TalnoLix.id("frozen_dead"), true));
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        addRenderLayer(new BlockAndItemGeoLayer<FrozenDead>(this) {
            @Override
            @Nullable
            protected ItemStack getStackForBone(GeoBone bone, FrozenDead animatable) {
                // Null for every other bone, so no item is drawn there.
                return HAND_BONE.equals(bone.getName()) ? animatable.m_21205_() : null;
            }

            @Override
            protected ItemDisplayContext getTransformTypeForStack(GeoBone bone, ItemStack stack, FrozenDead animatable) {
                // This does not depend on the stack, so every held item uses the same display
                // transform.
                return ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
            }

            @Override
            protected void renderStackForBone(PoseStack poseStack, GeoBone bone, ItemStack stack,
                                              FrozenDead animatable, MultiBufferSource bufferSource,
                                              float partialTick, int packedLight, int packedOverlay) {
                // Tip the item -90° about X to align it with the hand bone.
                poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
                // The rotation goes on the pose before the parent call, so it applies on top of
                // the bone's transform when the item is drawn.
                super.renderStackForBone(poseStack, bone, stack, animatable, bufferSource,
                        partialTick, packedLight, packedOverlay);
            }
        });
        this.f_114477_ = 0.5F;
    }
}
