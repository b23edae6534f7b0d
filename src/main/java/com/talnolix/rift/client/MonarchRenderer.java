/*
 * Renders monarch NPCs with a GeckoLib default model located from the name passed in. Its 0.7
 * shadow is wider than the haven renderer's 0.4.
 */
package com.talnolix.rift.client;

import com.talnolix.rift.Riftbound;
import com.talnolix.rift.monarch.MonarchNpc;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class MonarchRenderer extends GeoEntityRenderer<MonarchNpc> {
    public MonarchRenderer(EntityRendererProvider.Context ctx, String name) {
        super(ctx, new DefaultedEntityGeoModel<>(Riftbound.id(name)));
        this.f_114477_ = 0.7F;   // wider shadow
    }
}
