/*
 * Renders a GeckoLib-modelled living entity whose model id, shadow radius and translucency the
 * caller chooses, with an auto-glowing layer. The translucency flag is fixed in the constructor
 * and checked on every draw to choose between a translucent render type and the parent's default.
 */
package com.talnolix.client.renderer;

import com.talnolix.TalnoLix;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/** Renderer for entities modelled as GeckoLib {@code .geo.json}. Configurable model id,
 *  shadow radius and translucency. */
public class EchoGeoRenderer<T extends LivingEntity & GeoEntity> extends GeoEntityRenderer<T> {

    private final boolean translucent;

    public EchoGeoRenderer(EntityRendererProvider.Context context, String model, float shadow, boolean translucent) {
        super(context, new DefaultedEntityGeoModel<>(TalnoLix.id(model), true));
        addRenderLayer(new AutoGlowingGeoLayer<>(this));   // lights each form's glowmask texture
        // The shadow radius is taken as given, with no scaling applied here.
        this.f_114477_ = shadow;
        this.translucent = translucent;
    }

    @Override
    public RenderType getRenderType(T animatable, ResourceLocation texture, @Nullable MultiBufferSource bufferSource, float partialTick) {
        // A translucent type is built from the texture alone. The animatable, buffer source and
        // partial tick only matter on the non-translucent path.
        return translucent ? RenderType.m_110473_(texture) : super.getRenderType(animatable, texture, bufferSource, partialTick);
    }
}
