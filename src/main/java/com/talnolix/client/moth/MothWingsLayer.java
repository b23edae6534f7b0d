/*
 * Draws moth wings on each player whose entity id has a look cached in MothClient, skipping
 * invisible players and spectators. The look int is split into a kind above the low byte and a
 * flags byte; the kind picks the texture, and the flags pick flight pose, hue cycling, torn wings
 * and glow pulse. The model is posed each frame before any render call, then drawn under the body
 * part's transform. An untorn Radiant gets a second glow-mask pass reusing that same pose.
 */
package com.talnolix.client.moth;

import com.mojang.blaze3d.vertex.PoseStack;
import com.talnolix.TalnoLix;

import java.awt.Color;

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

/** Renders the moth wings from the replicated look cache — one wing set described by one model. */
public class MothWingsLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

	private static final ResourceLocation EARTH =
			TalnoLix.id("textures/entity/moth_wings_earthwarden.png");
	private static final ResourceLocation QUEEN =
			TalnoLix.id("textures/entity/moth_wings_radiant.png");
	private static final ResourceLocation QUEEN_GLOW =
			TalnoLix.id("textures/entity/moth_wings_radiant_glowmask.png");

	private final MothWingsModel model;

	public MothWingsLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
						  EntityModelSet models) {
		super(parent);
		this.model = new MothWingsModel(models.m_171103_(MothWingsModel.LAYER));
	}

	@Override
	public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light, AbstractClientPlayer player,
					   float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
					   float netHeadYaw, float headPitch) {
		Integer look = MothClient.lookFor(player);
		// Null means MothClient holds no entry, because kind 0 removed it or logout cleared the
		// cache.
		if (look == null || player.m_20145_() || player.m_5833_()) return;

		// Kind 1 is the Earthwarden, kind 2 the Radiant; flags: 1 flying, 2 hue shift, 4 glow pulse, 8 torn.
		int kind = look >> 8;
		// Example: a look of 0x209 gives kind 2 and flags 9, that is flying and torn.
		int flags = look & 0xFF;
		boolean flying = (flags & 1) != 0;
		boolean torn = (flags & 8) != 0;

		model.pose(flying, player.m_6047_(), ageInTicks);

		int overlay = LivingEntityRenderer.m_115338_(player, 0f);
		float r = 1f;
		float gC = 1f;
		float b = 1f;
		if (kind == 1 && (flags & 2) != 0) {
			// The hue advances 0.01 per tick, so the colour cycle repeats every 100 ticks.
			int hue = Color.HSBtoRGB((ageInTicks * 0.01f) % 1f, 0.45f, 1f);
			r = ((hue >> 16) & 0xFF) / 255f;
			gC = ((hue >> 8) & 0xFF) / 255f;
			b = (hue & 0xFF) / 255f;
		}
		// Dimming applies after any hue tint, so the two combine.
		if (torn) { r *= 0.55f; gC *= 0.55f; b *= 0.55f; }

		pose.m_85836_();
		// Applies the parent body part's transform so the wings follow its movement.
		this.m_117386_().f_102810_.m_104299_(pose);
		// Halves width and height only, and stays inside the pushed matrix.
		if (torn) pose.m_85841_(0.5f, 0.5f, 1f);

		ResourceLocation texture = kind == 2 ? QUEEN : EARTH;
		model.render(pose, buffer.m_6299_(RenderType.m_110458_(texture)), light, overlay,
				r, gC, b, 1f, !torn);

		// The glow mask, only for an untorn Radiant.
		if (kind == 2 && !torn) {
			// Flag 4 makes the glow pulse bright; otherwise it stays dim.
			boolean shimmer = (flags & 4) != 0;
			// The pulse swings between 0.7 and 1.0, while the unpulsed glow stays at 0.35.
			float glow = shimmer ? 0.85f + 0.15f * Mth.m_14031_(ageInTicks * 0.3f) : 0.35f;
			// Maximum packed light, so the mask ignores world lighting.
			model.render(pose, buffer.m_6299_(RenderType.m_110488_(QUEEN_GLOW)),
					15_728_880, OverlayTexture.f_118083_, glow, glow, glow, 1f, true);
		}

		// Pops the matrix pushed before the body transform, so later layers are unaffected.
		pose.m_85849_();
	}
}
