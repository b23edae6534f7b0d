package com.talnolix.client.renderer;

import com.talnolix.TalnoLix;
import com.talnolix.entity.HornedBeast;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * The shared renderer for the Horned Beast family. Subclasses pass their own model name and
 * scale; the shadow radius follows the scale.
 */
public class HornedBeastRenderer<T extends HornedBeast> extends GeoEntityRenderer<T> {

    /**
     * Default family member: the base "horned_beast" model drawn at 1.3 times size.
     */
    public HornedBeastRenderer(EntityRendererProvider.Context context) {
        this(context, "horned_beast", 1.3f);
    }

    protected HornedBeastRenderer(EntityRendererProvider.Context context, String model, float scale) {
        super(context, new DefaultedEntityGeoModel<>(TalnoLix.id(model), true));
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        withScale(scale);
        // Shadow radius tracks the scale, so at the default 1.3 the shadow is 1.1 * 1.3 = 1.43
        // blocks.
        this.f_114477_ = 1.1f * scale;
    }
}
