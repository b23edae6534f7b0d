// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

public class BeaconRenderer {
    public static final ResourceLocation f_112102_ = new ResourceLocation("textures/entity/beacon_beam.png"); // BEAM_LOCATION

    /** renderBeaconBeam: nothing is drawn. */
    public static void m_112184_(PoseStack pose, MultiBufferSource buffers, ResourceLocation texture, float partialTick, float textureScale,
                                 long gameTime, int yOffset, int height, float[] colors, float beamRadius, float glowRadius) {}
}
