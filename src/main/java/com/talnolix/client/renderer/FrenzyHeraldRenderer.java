/*
 * Draws the Frenzy Herald from its GeckoLib model at double size, with an auto-glowing layer and a
 * 2.2 shadow radius. All of these are set once in the constructor and not changed per frame.
 */
package com.talnolix.client.renderer;

import com.talnolix.TalnoLix;
import com.talnolix.entity.FrenzyHeraldBoss;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public class FrenzyHeraldRenderer extends GeoEntityRenderer<FrenzyHeraldBoss> {

    public FrenzyHeraldRenderer(EntityRendererProvider.Context context) {
        super(context, new DefaultedEntityGeoModel<>(TalnoLix.id("frenzy_herald"), true));
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        this.withScale(2.0F);
        this.f_114477_ = 2.2F;
    }
}
