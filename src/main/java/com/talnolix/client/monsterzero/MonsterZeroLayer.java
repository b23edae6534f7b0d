package com.talnolix.client.monsterzero;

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

/**
 * Render layer that overlays the Monster Zero look on players that have one showing
 * (see {@link MonsterZeroLookClient}). Invisible and spectating players render nothing.
 */
public class MonsterZeroLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final ResourceLocation TEX = TalnoLix.id("textures/entity/monster_zero_look.png");
    private static final ResourceLocation GLOW = TalnoLix.id("textures/entity/monster_zero_look_glowmask.png");

    private final MonsterZeroModel model;

    public MonsterZeroLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
                            EntityModelSet models) {
        super(parent);
        this.model = new MonsterZeroModel(models.m_171103_(MonsterZeroModel.LAYER));
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        Integer flags = MonsterZeroLookClient.lookFor(player);
        // A null entry means no look is showing; checking it first also keeps the unboxing in the
        // flag test below from failing.
        if (flags == null || player.m_20145_() || player.m_5833_()) return;

        this.model.pose(flags, ageInTicks, limbSwing, limbSwingAmount, netHeadYaw, headPitch,
                player.m_6047_());
        // The white-flash factor is 0, so only the hurt tint from the entity's state affects the
        // base pass.
        int overlay = LivingEntityRenderer.m_115338_(player, 0.0F);
        // Flag bits 2 and 4 mark the storm state.
        boolean storm = (flags & 6) != 0;
        // Storm: throbbing glow from two multiplied sine waves; otherwise a steady dim glow.
        float glow = storm
                ? 0.75F + 0.25F * Mth.m_14031_(ageInTicks * 1.7F) * Mth.m_14031_(ageInTicks * 0.53F)
                : 0.45F;

        // Body parts follow the player's body bone; the glow mask renders full-bright on top.
        pose.m_85836_();
        // The body bone transform must be applied inside the push so the crown pass below starts
        // from the unrotated pose.
        this.m_117386_().f_102810_.m_104299_(pose);
        this.model.renderBody(pose, buffers.m_6299_(RenderType.m_110458_(TEX)), light, overlay,
                1.0F, 1.0F, 1.0F, 1.0F);
        // The glow pass uses the no-hurt overlay and fixed light, so damage tint and darkness
        // never dim the mask; alpha stays 1.
        this.model.renderBody(pose, buffers.m_6299_(RenderType.m_110488_(GLOW)),
                15728880, OverlayTexture.f_118083_, glow, glow, glow, 1.0F);
        pose.m_85849_();

        // Crown follows the head bone.
        pose.m_85836_();
        // The head bone transform is applied separately because the crown must follow head yaw and
        // pitch, not the body.
        this.m_117386_().f_102808_.m_104299_(pose);
        this.model.renderCrown(pose, buffers.m_6299_(RenderType.m_110458_(TEX)), light, overlay,
                1.0F, 1.0F, 1.0F, 1.0F);
        pose.m_85849_();
    }
}
