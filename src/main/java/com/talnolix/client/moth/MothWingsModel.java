package com.talnolix.client.moth;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.talnolix.TalnoLix;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * The moth wings — one model for both wing sets: two fore and two hind panels. Torn wings hide
 * the hind pair; the glow mask renders the same parts with the same pose as a second pass.
 *
 * <p>64x32 UV layout: fore wings at v=0, hind wings at v=12, the right pair mirrored.
 */
public final class MothWingsModel {
	public static final ModelLayerLocation LAYER =
			new ModelLayerLocation(TalnoLix.id("moth_wings"), "main");

	/**
	 * The four part names must match those in create(), or the constructor cannot find them.
	 */
	private final ModelPart foreL, foreR, hindL, hindR;

	public MothWingsModel(ModelPart root) {
		this.foreL = root.m_171324_("fore_l");
		this.foreR = root.m_171324_("fore_r");
		this.hindL = root.m_171324_("hind_l");
		this.hindR = root.m_171324_("hind_r");
	}

	public static LayerDefinition create() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.m_171576_();
		// Flat panels pivoted just behind the body, the fore wings above the hind wings.
		root.m_171599_("fore_l", CubeListBuilder.m_171558_()
				.m_171514_(0, 0).m_171481_(0, -9, 0, 14, 10, 0),
				PartPose.m_171419_(1, 3, 2.2f));
		// The right panels extend toward negative x and are mirrored. That lets both sides share
		// the same UV region.
		root.m_171599_("fore_r", CubeListBuilder.m_171558_()
				.m_171514_(0, 0).m_171480_().m_171481_(-14, -9, 0, 14, 10, 0),
				PartPose.m_171419_(-1, 3, 2.2f));
		root.m_171599_("hind_l", CubeListBuilder.m_171558_()
				.m_171514_(0, 12).m_171481_(0, 0, 0, 10, 9, 0),
				PartPose.m_171419_(1, 4, 2.25f));
		root.m_171599_("hind_r", CubeListBuilder.m_171558_()
				.m_171514_(0, 12).m_171480_().m_171481_(-10, 0, 0, 10, 9, 0),
				PartPose.m_171419_(-1, 4, 2.25f));
		// This texture size must match the 64x32 layout the UVs assume.
		return LayerDefinition.m_171565_(mesh, 64, 32);
	}

	/** Per-frame wing pose: a slow idle sway, or a narrow spread with a fast flap while flying.
	 *  Crouching adds a little spread. */
	public void pose(boolean flying, boolean crouching, float ageInTicks) {
		// Spread is yaw and wave is roll. The left and right sides take opposite signs so the pair
		// stays symmetric.
		float spread;
		float wave;
		if (flying) {
			// In flight: a narrow spread with a fast, wide flap.
			spread = 0.25f;
			wave = Mth.m_14031_(ageInTicks * 0.55f) * 0.55f;
		} else {
			// The resting spread is about 1.2 radians, swaying by only ±0.05.
			spread = 1.2f + Mth.m_14031_(ageInTicks * 0.05f) * 0.05f;
			wave = Mth.m_14031_(ageInTicks * 0.08f) * 0.04f;
		}
		if (crouching) spread += 0.1f;

		foreL.f_104204_ = -spread;
		foreR.f_104204_ = spread;
		// The hind pair opens slightly less than the fore pair and rolls opposite to it, at 80% of
		// the flap.
		hindL.f_104204_ = -spread * 0.95f;
		hindR.f_104204_ = spread * 0.95f;
		foreL.f_104205_ = -0.15f - wave;
		foreR.f_104205_ = 0.15f + wave;
		hindL.f_104205_ = 0.25f - wave * 0.8f;
		hindR.f_104205_ = -0.25f + wave * 0.8f;
		// One shared tilt for all four panels, a little more in flight.
		float lean = flying ? 0.15f : 0.05f;
		// These fields are rewritten in full every frame. The model instance is shared across all
		// players, so pose() must run before each render.
		foreL.f_104203_ = lean;
		foreR.f_104203_ = lean;
		hindL.f_104203_ = lean;
		hindR.f_104203_ = lean;
	}

	/** Render the wing panels. {@code fullSet} false hides the hind pair (torn wings). */
	public void render(PoseStack pose, VertexConsumer buf, int light, int overlay,
					   float r, float g, float b, float alpha, boolean fullSet) {
		// The fore pair always renders. Only the hind pair depends on fullSet.
		foreL.m_104306_(pose, buf, light, overlay, r, g, b, alpha);
		foreR.m_104306_(pose, buf, light, overlay, r, g, b, alpha);
		if (fullSet) {
			hindL.m_104306_(pose, buf, light, overlay, r, g, b, alpha);
			hindR.m_104306_(pose, buf, light, overlay, r, g, b, alpha);
		}
	}
}
