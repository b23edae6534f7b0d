/*
 * Renders haven NPCs with a GeckoLib default model. Its resources are found from the name given
 * when the renderer is created. The shadow radius is 0.4.
 */
package com.talnolix.rift.client;

import com.talnolix.rift.Riftbound;
import com.talnolix.rift.dream.haven.HavenNpc;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class HavenRenderer extends GeoEntityRenderer<HavenNpc> {
    public HavenRenderer(EntityRendererProvider.Context ctx, String name) {
        super(ctx, new DefaultedEntityGeoModel<>(Riftbound.id(name)));
        this.f_114477_ = 0.4F;
    }
}
