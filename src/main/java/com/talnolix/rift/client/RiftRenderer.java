/*
 * Draws any RiftMonster subtype with GeckoLib, using a defaulted model whose resources come from
 * the id that Riftbound.id builds from the given name, and the caller's shadow size.
 */
package com.talnolix.rift.client;

import com.talnolix.rift.Riftbound;
import com.talnolix.rift.entity.RiftMonster;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class RiftRenderer<T extends RiftMonster> extends GeoEntityRenderer<T> {
	public RiftRenderer(EntityRendererProvider.Context ctx, String name, float shadow) {
		super(ctx, new DefaultedEntityGeoModel<>(Riftbound.id(name)));
		this.f_114477_ = shadow;
	}
}
