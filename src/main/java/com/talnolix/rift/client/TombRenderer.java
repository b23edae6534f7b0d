/*
 * Draws TombFolk with GeckoLib, using a defaulted model found through the id that Riftbound.id
 * builds from the given name, and a fixed 0.4 shadow.
 */
package com.talnolix.rift.client;

import com.talnolix.rift.Riftbound;
import com.talnolix.rift.dream.tomb.TombFolk;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class TombRenderer extends GeoEntityRenderer<TombFolk> {
	public TombRenderer(EntityRendererProvider.Context ctx, String name) {
		super(ctx, new DefaultedEntityGeoModel<>(Riftbound.id(name)));
		this.f_114477_ = 0.4F;
	}
}
