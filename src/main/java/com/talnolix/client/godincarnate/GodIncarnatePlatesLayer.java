/*
 * Draws plates and a tail on any player with a stored look, in two passes over one posed model.
 * The first pass is textured and lit by the world light. The second is a glow-mask pass tinted by
 * the look's glow value. Both passes sit inside the player body's transform, so the parts follow
 * the torso.
 */
package com.talnolix.client.godincarnate;

import com.mojang.blaze3d.vertex.PoseStack;
import com.talnolix.TalnoLix;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class GodIncarnatePlatesLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final ResourceLocation TEX =
            TalnoLix.id("textures/entity/god_incarnate_plates.png");
    private static final ResourceLocation GLOW =
            TalnoLix.id("textures/entity/god_incarnate_plates_glowmask.png");

    private final GodIncarnatePlatesModel model;

    public GodIncarnatePlatesLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
            EntityModelSet models) {
        super(parent);
        this.model = new GodIncarnatePlatesModel(models.m_171103_(GodIncarnatePlatesModel.LAYER));
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        GodIncarnateLookClient.Look look = GodIncarnateLookClient.lookFor(player);
        // No entry means no shown packet has arrived for this player. Drawing is also skipped when
        // m_20145_ or m_5833_ is true, and that check happens before any posing.
        if (look == null || player.m_20145_() || player.m_5833_()) {
            return;
        }

        // Posing must come first because both render calls read the scales and rotations it sets.
        // The single shared model would otherwise still hold the previous player's pose.
        model.pose(look.form(), ageInTicks, limbSwing, limbSwingAmount, player.m_6047_());

        // Paired with m_85849_ at the end, so the body transform applied next affects only the two
        // passes here.
        pose.m_85836_();
        PlayerModel<AbstractClientPlayer> playerModel = m_117386_();
        playerModel.f_102810_.m_104299_(pose);

        int overlay = LivingEntityRenderer.m_115338_(player, 0.0F);
        model.render(pose, buffers.m_6299_(RenderType.m_110458_(TEX)),
                light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);

        // Glow tint by state: plain white, a pulsing red-orange, or a dim grey shimmer.
        float r;
        float g;
        float b;
        // Any glow value other than 1 or 2, including 0 and negatives, falls to the dim default.
        // With m_14031_ at 1, case 2 gives a pulse of 1.0 and a tint of (1.0, 0.45, 0.25); at -1
        // it gives 0.6 and (0.6, 0.27, 0.15).
        switch (look.glow()) {
            case 1 -> {
                r = 1.0F;
                g = 1.0F;
                b = 1.0F;
            }
            case 2 -> {
                float pulse = 0.8F + 0.2F * Mth.m_14031_(ageInTicks * 0.9F);
                r = pulse;
                g = 0.45F * pulse;
                b = 0.25F * pulse;
            }
            default -> {
                float dim = 0.35F + 0.05F * Mth.m_14031_(ageInTicks * 0.1F);
                r = dim;
                g = dim;
                b = dim;
            }
        }
        // Uses a constant light value and the fixed overlay instead of the incoming light and the
        // player's overlay. The mask's brightness therefore depends only on the tint.
        model.render(pose, buffers.m_6299_(RenderType.m_110488_(GLOW)),
                15728880, OverlayTexture.f_118083_, r, g, b, 1.0F);

        pose.m_85849_();
    }
}
