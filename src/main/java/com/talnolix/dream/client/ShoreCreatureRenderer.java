package com.talnolix.dream.client;

import com.talnolix.TalnoLix;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Mob;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Client-side {@link GeoEntityRenderer} for the Shore creatures: a
 * {@link DefaultedEntityGeoModel} with an {@link AutoGlowingGeoLayer}.
 *
 * @param <T>        the concrete creature type
 * @param assetId    asset id of the creature's model
 * @param shadowSize the shadow radius
 * @param scale      model scale; {@code 1} leaves the model unscaled
 */
public class ShoreCreatureRenderer<T extends Mob & GeoEntity>
        extends GeoEntityRenderer<T> {

    public ShoreCreatureRenderer(EntityRendererProvider.Context context,
                                 String assetId, float shadowSize, float scale) {
        super(context, new DefaultedEntityGeoModel<>(
                TalnoLix.id(assetId), true));

        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        // The shadow radius is set directly on the renderer field after construction.
        this.f_114477_ = shadowSize;
        // Scaling is applied only when it differs from 1.
        if (scale != 1.0F) withScale(scale);
    }
}
