package com.talnolix.client.wings;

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
 * The wings as a two-bone model per side: an upper wing attached to the root and an outer
 * wing hanging off the upper's tip. {@link #pose} blends between folded and spread and adds
 * the beat.
 */
public final class WingsModel {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(TalnoLix.id("wings"), "main");

    private final ModelPart root;
    private final ModelPart rightWing;
    private final ModelPart rightOuter;
    private final ModelPart leftWing;
    private final ModelPart leftOuter;

    // Folded and spread rotations (radians) for the right side; the left side mirrors them.
    static final float FOLD_Y     = 0.75f, FOLD_Z     = -1.15f, FOLD_X     = 0.15f;
    /**
     * The outer panel's folded offsets, relative to the upper wing.
     */
    static final float FOLD_OUTER_Y = 0.55f, FOLD_OUTER_Z = 0.05f;
    /**
     * There is no SPREAD_X; pose blends X toward 0.02 directly.
     */
    static final float SPREAD_Y   = 0.25f, SPREAD_Z   = 0.70f;

    public WingsModel(ModelPart root) {
        this.root = root;
        this.rightWing = root.m_171324_("right_wing");
        // The part names must match the ones built in create(), or lookup fails at construction.
        this.rightOuter = rightWing.m_171324_("right_outer");
        this.leftWing = root.m_171324_("left_wing");
        this.leftOuter = leftWing.m_171324_("left_outer");
    }

    /**
     * The 64x32 mesh: per side, a small pivot cube and the upper wing panel, plus an outer
     * panel attached at the upper's tip. The left side is the mirror of the right.
     */
    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // uv: upper wing 0,0; outer wing 0,13; pivot cube 40,0.
        PartDefinition left = root.m_171599_("right_wing", CubeListBuilder.m_171558_()
                .m_171514_(40, 0).m_171481_(-1.0f, -1.0f, -1.0f, 2, 2, 2)          // shoulder pivot
                .m_171514_(0, 0).m_171481_(-8.0f, -2.0f, 0f, 8, 12, 1)             // upper wing
                , PartPose.m_171419_(-2.0f, 2.0f, 3.2f));
        // The outer panel's pivot sits at x=-8, the far edge of the upper panel, so it bends at
        // the tip.
        left.m_171599_("right_outer", CubeListBuilder.m_171558_()
                .m_171514_(0, 13).m_171481_(-11.0f, -3.0f, 0f, 11, 16, 1)          // outer wing
                , PartPose.m_171419_(-8.0f, 0.0f, 0.0f));

        // Mirrored UVs with the boxes flipped to +x, so the same texture regions serve both sides.
        PartDefinition right = root.m_171599_("left_wing", CubeListBuilder.m_171558_().m_171480_()
                .m_171514_(40, 0).m_171481_(-1.0f, -1.0f, -1.0f, 2, 2, 2)
                .m_171514_(0, 0).m_171481_(0f, -2.0f, 0f, 8, 12, 1)
                , PartPose.m_171419_(2.0f, 2.0f, 3.2f));
        right.m_171599_("left_outer", CubeListBuilder.m_171558_().m_171480_()
                .m_171514_(0, 13).m_171481_(0f, -3.0f, 0f, 11, 16, 1)
                , PartPose.m_171419_(8.0f, 0.0f, 0.0f));

        // Texture size must match the UVs above: the outer panel at v=13 with height 16 ends at
        // 29, which fits in 32.
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    /**
     * Poses the wings: {@code spread} blends folded (0) to spread (1), {@code phase} drives
     * the flap cycle and {@code beat} (0 or 1) picks a full beat or a faint flutter.
     */
    public void pose(float spread, float phase, float beat) {
        // With beat 0 or spread 0 both lift and sweep vanish, leaving only the flutter.
        float lift = Mth.m_14031_(phase) * 0.45f * beat * spread;
        float sweep = Mth.m_14089_(phase) * 0.22f * beat * spread;
        // Flutter is a faster, ±0.04 rad wobble used only when not beating.
        float flutter = Mth.m_14031_(phase * 1.7f) * 0.04f * (1 - beat) * spread;

        float upperY = Mth.m_14179_(spread, FOLD_Y, SPREAD_Y) + sweep;
        float upperZ = Mth.m_14179_(spread, FOLD_Z, SPREAD_Z) + lift + flutter;
        // Folded X is 0.15, spread X is 0.02.
        float upperX = Mth.m_14179_(spread, FOLD_X, 0.02f); // axial bend eases out when spread

        float outerY = Mth.m_14179_(spread, FOLD_OUTER_Y, 0.06f) + sweep * 0.4f;
        float outerZ = Mth.m_14179_(spread, FOLD_OUTER_Z, 0.04f) + lift * 0.5f;

        rightWing.m_171327_(upperX, upperY, upperZ);
        rightOuter.m_171327_(0, outerY, outerZ);
        // Negating Y and Z while keeping X mirrors the pose across the body's vertical plane.
        leftWing.m_171327_(upperX, -upperY, -upperZ); // left side mirrors the right
        leftOuter.m_171327_(0, -outerY, -outerZ);
    }

    /** Renders both wings. */
    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay,
                        float r, float g, float b, float a) {
        // Renders from the root, so both wings and their outer panels draw in one call with the
        // same tint.
        root.m_104306_(pose, buffer, light, overlay, r, g, b, a);
    }
}
