package com.talnolix.rift.client;

import com.talnolix.rift.Riftbound;
import com.talnolix.rift.dream.blight.BlightFolk;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Client renderer for a Blight entity, using the GeckoLib model named by {@code name}. */
public class BlightRenderer extends GeoEntityRenderer<BlightFolk> {
    /**
     * The model id comes from name, so each Blight type can share this class with a different
     * model.
     */
    public BlightRenderer(EntityRendererProvider.Context ctx, String name) {
        super(ctx, new DefaultedEntityGeoModel<>(Riftbound.id(name)));
        // Shadow radius.
        this.f_114477_ = 0.4F;
    }
}
