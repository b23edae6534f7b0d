package com.talnolix.client.renderer;

import com.talnolix.TalnoLix;
import com.talnolix.entity.Guard;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/** Renderer for both King's Guard forms — geo model and animations; only the transcendent
 *  form gets the auto-glowing layer. */
public class GuardRenderer extends GeoEntityRenderer<Guard> {

    public GuardRenderer(EntityRendererProvider.Context context, String model, boolean glows) {
        super(context, new DefaultedEntityGeoModel<>(TalnoLix.id(model), true));
        // Without the layer, the awakened form's glowmask texture is never drawn even if the file
        // exists.
        if (glows) addRenderLayer(new AutoGlowingGeoLayer<>(this));
        this.f_114477_ = 0.5F;
    }

    /** The awakened form: no glowing layer. */
    public static GuardRenderer awakened(EntityRendererProvider.Context context) {
        return new GuardRenderer(context, "awakened_guard", false);
    }

    /** The transcendent form: with the glowing layer. */
    public static GuardRenderer transcendent(EntityRendererProvider.Context context) {
        return new GuardRenderer(context, "transcendent_guard", true);
    }
}
