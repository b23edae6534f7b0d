package com.talnolix.dream.client;

import com.talnolix.client.renderer.HornedBeastRenderer;
import com.talnolix.dream.entity.GateWarden;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * Renderer for {@link GateWarden}, built on {@link HornedBeastRenderer} with the
 * "gate_warden" assets.
 */
public class GateWardenRenderer extends HornedBeastRenderer<GateWarden> {

    public GateWardenRenderer(EntityRendererProvider.Context context) {
        // 1.25 is passed to the shared horned-beast renderer together with the asset name.
        super(context, "gate_warden", 1.25f);
    }
}
