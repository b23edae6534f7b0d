/*
 * Builds the GeckoLib renderer for the dark sea wretch from the defaulted model for
 * "dark_sea_wretch", with an auto-glowing layer and a 0.5 shadow radius.
 */
package com.talnolix.dream.client;

import com.talnolix.TalnoLix;
import com.talnolix.dream.entity.DarkSeaWretch;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/** Renders a {@link DarkSeaWretch} with its GeckoLib model and a glow layer. */
public class DarkSeaWretchRenderer extends GeoEntityRenderer<DarkSeaWretch> {

    public DarkSeaWretchRenderer(EntityRendererProvider.Context context) {
        // The true flag makes GeckoLib's defaulted model turn the head bone toward where the
        // entity looks; the carapace scavenger's model leaves it off.
        super(context, new DefaultedEntityGeoModel<>(TalnoLix.id("dark_sea_wretch"), true));
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        // shadow radius
        this.f_114477_ = 0.5F;
    }
}
