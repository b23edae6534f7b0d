/*
 * Builds and animates a two-headed winged creature model with paired tails and a separate crown.
 * create() declares the whole part tree once, and the constructor takes the baked root and keeps
 * references to the parts that pose() moves. Every per-side array uses index 0 for the left (+X)
 * side and 1 for the right. pose() assigns each animated field outright from the flag word, age,
 * walk values and look angles instead of adding to last frame's values, so it should run before
 * the render calls each time. renderBody and renderCrown draw the two top-level trees, body and
 * head_root, independently.
 */
package com.talnolix.client.monsterzero;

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
 * Keeps no animation state of its own: everything pose() computes is written into the ModelPart
 * fields, so a pose() call and the matching render calls belong together.
 */
public final class MonsterZeroModel {
    /**
     * Layer key formed from TalnoLix.id("monster_zero_look") and the "main" layer name; create()
     * supplies the parts that the constructor expects to find under it.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(TalnoLix.id("monster_zero_look"), "main");

    // Number of segments in each tail.
    private static final int TAIL = 5;

    private final ModelPart body;                     // torso with necks, wings and tails
    private final ModelPart head;                       // crown root
    /**
     * Index 0 is the left side and 1 the right in every per-side array, matching the {"l", "r"}
     * order in the constructor and the sign s in pose().
     */
    private final ModelPart[] neck0 = new ModelPart[2];
    private final ModelPart[] neck1 = new ModelPart[2];
    private final ModelPart[] heads = new ModelPart[2];
    private final ModelPart[] jaws = new ModelPart[2];
    private final ModelPart[] wingBase = new ModelPart[2];
    private final ModelPart[] wing = new ModelPart[2];
    private final ModelPart[] wing2 = new ModelPart[2];
    /**
     * First index is the side and second the segment, running from 0 at the body to TAIL - 1 at
     * the segment that carries the club.
     */
    private final ModelPart[][] tails = new ModelPart[2][TAIL];

    /**
     * One array serves both sides: the constructor's right-side pass runs last, so the values kept
     * here are the right tail's.
     */
    private final float[] tailRest = new float[TAIL];
    /**
     * Starting f_104205_ of each first neck segment, read once so pose() can set sway relative to
     * it each frame instead of stacking onto the previous frame's value.
     */
    private final float[] neck0Z = new float[2];

    public MonsterZeroModel(ModelPart root) {
        // Both names are top-level parts in create(); every other part used here is reached
        // through body.
        this.body = root.m_171324_("body");
        this.head = root.m_171324_("head_root");

        // Part names are built from a prefix, this side letter and, for chains, an index, e.g.
        // "neck_l0" or "tail_r4", and must match the names given in create().
        String[] side = {"l", "r"};
        for (int i = 0; i < 2; i++) {
            String n = side[i];
            this.neck0[i] = this.body.m_171324_("neck_" + n + "0");
            this.neck1[i] = this.neck0[i].m_171324_("neck_" + n + "1");
            // neck_x2 itself is not kept because pose() never moves it; only its head child is
            // stored.
            this.heads[i] = this.neck1[i].m_171324_("neck_" + n + "2").m_171324_("head_" + n);
            this.jaws[i] = this.heads[i].m_171324_("jaw_" + n);
            // Read here, before any pose() call has written f_104205_, so the cached value is the
            // one set in create() (0.5 for the left neck, -0.5 for the right).
            this.neck0Z[i] = this.neck0[i].f_104205_;

            this.wingBase[i] = this.body.m_171324_("wingbase_" + n);
            this.wing[i] = this.wingBase[i].m_171324_("wing_" + n);
            this.wing2[i] = this.wing[i].m_171324_("wing2_" + n);

            // Each tail segment is the child of the previous one, so p walks the chain body ->
            // tail_x0 -> ... -> tail_x4; changing TAIL means create() must define a matching
            // tail_<side><index> for each index.
            ModelPart p = this.body;
            for (int t = 0; t < TAIL; t++) {
                p = p.m_171324_("tail_" + n + t);
                this.tails[i][t] = p;
                // Overwritten on the second side's pass, as the array has no side index.
                this.tailRest[t] = p.f_104203_;
            }
        }
    }

    /**
     * Pure builder with no instance state; the constructor depends on the exact part names and
     * parent links declared here.
     */
    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Both top-level parts are empty pivots; body carries the necks, wings and tails, and
        // head_root carries only the crown.
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        PartDefinition headRoot = root.m_171599_("head_root", CubeListBuilder.m_171558_(), PartPose.f_171404_);

        // ---- Left neck and head (x > 0) ----------------------------------------------------
        PartDefinition neck_l0 = body.m_171599_("neck_l0",
                CubeListBuilder.m_171558_()
                        .m_171514_(48, 11).m_171481_(-1.5f, -4f, -1.5f, 3, 4, 3),
                PartPose.m_171423_(3f, 0.5f, 0.5f, 0f, 0f, 0.5f));
        // Each neck segment is attached at -4 in the second coordinate, the same -4 where its
        // parent's box begins, so the segments stack end to end and form a chain that rotations
        // propagate down.
        PartDefinition neck_l1 = neck_l0.m_171599_("neck_l1",
                CubeListBuilder.m_171558_()
                        .m_171514_(60, 11).m_171481_(-1.5f, -4f, -1.5f, 3, 4, 3),
                PartPose.m_171423_(0f, -4f, 0f, 0f, 0f, -0.25f));
        PartDefinition neck_l2 = neck_l1.m_171599_("neck_l2",
                CubeListBuilder.m_171558_()
                        .m_171514_(42, 19).m_171481_(-1f, -4f, -1f, 2, 4, 2),
                PartPose.m_171423_(0f, -4f, 0f, 0f, 0f, -0.25f));
        PartDefinition head_l = neck_l2.m_171599_("head_l",
                CubeListBuilder.m_171558_()
                        .m_171514_(76, 0).m_171481_(-2f, -4f, -2f, 4, 4, 4)
                        .m_171514_(50, 19).m_171481_(-1.5f, -3.2f, -6f, 3, 2, 4),   // beak
                PartPose.m_171423_(0f, -4f, 0f, 0f, 0f, 0f));
        head_l.m_171599_("jaw_l",
                CubeListBuilder.m_171558_().m_171514_(60, 26).m_171481_(-1.5f, 0f, -4f, 3, 1, 4),
                PartPose.m_171423_(0f, -1f, -2f, 0f, 0f, 0f));
        // Horns and the crown spines are never fetched by the constructor, so they only follow
        // whatever their parents do.
        head_l.m_171599_("horn_lc",
                CubeListBuilder.m_171558_().m_171514_(64, 19).m_171481_(-0.5f, -0.5f, 0f, 1, 1, 5),
                PartPose.m_171423_(0f, -4f, 1f, 0.7f, 0f, 0f));
        head_l.m_171599_("horn_la",
                CubeListBuilder.m_171558_().m_171514_(74, 26).m_171481_(-0.5f, -0.5f, 0f, 1, 1, 4),
                PartPose.m_171423_(1.5f, -3.5f, 1f, 0.5f, 0.35f, 0f));
        head_l.m_171599_("horn_lb",
                CubeListBuilder.m_171558_().m_171514_(84, 26).m_171481_(-0.5f, -0.5f, 0f, 1, 1, 4),
                PartPose.m_171423_(-1.5f, -3.5f, 1f, 0.5f, -0.35f, 0f));

        // ---- Right neck and head (x < 0) ---------------------------------------------------
        PartDefinition neck_r0 = body.m_171599_("neck_r0",
                CubeListBuilder.m_171558_()
                        .m_171514_(72, 11).m_171481_(-1.5f, -4f, -1.5f, 3, 4, 3),
                PartPose.m_171423_(-3f, 0.5f, 0.5f, 0f, 0f, -0.5f));
        PartDefinition neck_r1 = neck_r0.m_171599_("neck_r1",
                CubeListBuilder.m_171558_()
                        .m_171514_(84, 11).m_171481_(-1.5f, -4f, -1.5f, 3, 4, 3),
                PartPose.m_171423_(0f, -4f, 0f, 0f, 0f, 0.25f));
        PartDefinition neck_r2 = neck_r1.m_171599_("neck_r2",
                CubeListBuilder.m_171558_()
                        .m_171514_(76, 19).m_171481_(-1f, -4f, -1f, 2, 4, 2),
                PartPose.m_171423_(0f, -4f, 0f, 0f, 0f, 0.25f));
        PartDefinition head_r = neck_r2.m_171599_("head_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(92, 0).m_171481_(-2f, -4f, -2f, 4, 4, 4)
                        .m_171514_(84, 19).m_171481_(-1.5f, -3.2f, -6f, 3, 2, 4),
                PartPose.m_171423_(0f, -4f, 0f, 0f, 0f, 0f));
        head_r.m_171599_("jaw_r",
                CubeListBuilder.m_171558_().m_171514_(94, 26).m_171481_(-1.5f, 0f, -4f, 3, 1, 4),
                PartPose.m_171423_(0f, -1f, -2f, 0f, 0f, 0f));
        head_r.m_171599_("horn_rc",
                CubeListBuilder.m_171558_().m_171514_(98, 19).m_171481_(-0.5f, -0.5f, 0f, 1, 1, 5),
                PartPose.m_171423_(0f, -4f, 1f, 0.7f, 0f, 0f));
        head_r.m_171599_("horn_ra",
                CubeListBuilder.m_171558_().m_171514_(108, 26).m_171481_(-0.5f, -0.5f, 0f, 1, 1, 4),
                PartPose.m_171423_(1.5f, -3.5f, 1f, 0.5f, 0.35f, 0f));
        head_r.m_171599_("horn_rb",
                CubeListBuilder.m_171558_().m_171514_(118, 26).m_171481_(-0.5f, -0.5f, 0f, 1, 1, 4),
                PartPose.m_171423_(-1.5f, -3.5f, 1f, 0.5f, -0.35f, 0f));

        // Wings: an empty base pivot on the back, then two membrane segments per side.
        PartDefinition wingbase_l = body.m_171599_("wingbase_l", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(1.5f, 1.5f, 2.2f, 0f, 0f, 0f));
        // wing2 is attached at 10, the length of this segment's 10-wide box starting at 0, so the
        // outer membrane begins at the inner one's tip.
        PartDefinition wing_l = wingbase_l.m_171599_("wing_l",
                CubeListBuilder.m_171558_()
                        .m_171514_(104, 32).m_171481_(0f, -0.5f, -0.5f, 10, 1, 1)
                        .m_171514_(0, 0).m_171481_(0f, 0.5f, 0f, 10, 11, 0),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        wing_l.m_171599_("wing2_l",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 37).m_171481_(0f, -0.5f, -0.5f, 9, 1, 1)
                        .m_171514_(40, 0).m_171481_(0f, 0.5f, 0f, 9, 9, 0),
                PartPose.m_171423_(10f, 0f, 0f, 0f, 0f, 0f));

        PartDefinition wingbase_r = body.m_171599_("wingbase_r", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-1.5f, 1.5f, 2.2f, 0f, 0f, 0f));
        // The right wing mirrors the left: boxes start at -10 or -9 and extend back toward 0, and
        // wing2_r is attached at -10.
        PartDefinition wing_r = wingbase_r.m_171599_("wing_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(20, 37).m_171481_(-10f, -0.5f, -0.5f, 10, 1, 1)
                        .m_171514_(20, 0).m_171481_(-10f, 0.5f, 0f, 10, 11, 0),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        wing_r.m_171599_("wing2_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(42, 37).m_171481_(-9f, -0.5f, -0.5f, 9, 1, 1)
                        .m_171514_(58, 0).m_171481_(-9f, 0.5f, 0f, 9, 9, 0),
                PartPose.m_171423_(-10f, 0f, 0f, 0f, 0f, 0f));

        // Tails: 5 chained segments per side, ending in a spiked club.
        PartDefinition tail_l0 = body.m_171599_("tail_l0",
                CubeListBuilder.m_171558_()
                        .m_171514_(108, 0).m_171481_(-1.5f, -1.5f, 0f, 3, 3, 5)
                        .m_171514_(20, 32).m_171481_(-0.5f, -2.5f, 1f, 1, 1, 2),
                PartPose.m_171423_(1.3f, 10.5f, 1.5f, -0.85f, 0.22f, 0f));
        // Segments 1 to 3 are attached at 5 along the third coordinate, matching the parent's box
        // depth of 5; tail_x4 is 4 deep, so the club is attached at 4.
        PartDefinition tail_l1 = tail_l0.m_171599_("tail_l1",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 11).m_171481_(-1.5f, -1.5f, 0f, 3, 3, 5)
                        .m_171514_(26, 32).m_171481_(-0.5f, -2.5f, 1f, 1, 1, 2),
                PartPose.m_171423_(0f, 0f, 5f, 0.17f, 0f, 0f));
        PartDefinition tail_l2 = tail_l1.m_171599_("tail_l2",
                CubeListBuilder.m_171558_()
                        .m_171514_(96, 11).m_171481_(-1f, -1f, 0f, 2, 2, 5)
                        .m_171514_(32, 32).m_171481_(-0.5f, -2f, 1f, 1, 1, 2),
                PartPose.m_171423_(0f, 0f, 5f, 0.17f, 0f, 0f));
        PartDefinition tail_l3 = tail_l2.m_171599_("tail_l3",
                CubeListBuilder.m_171558_()
                        .m_171514_(110, 11).m_171481_(-1f, -1f, 0f, 2, 2, 5)
                        .m_171514_(38, 32).m_171481_(-0.5f, -2f, 1f, 1, 1, 2),
                PartPose.m_171423_(0f, 0f, 5f, 0.17f, 0f, 0f));
        PartDefinition tail_l4 = tail_l3.m_171599_("tail_l4",
                CubeListBuilder.m_171558_()
                        .m_171514_(110, 19).m_171481_(-1f, -1f, 0f, 2, 2, 4),
                PartPose.m_171423_(0f, 0f, 5f, 0.17f, 0f, 0f));
        tail_l4.m_171599_("club_l",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 26).m_171481_(-1.5f, -1.5f, 0f, 3, 3, 3)
                        .m_171514_(44, 32).m_171481_(-0.5f, -2.5f, 0.5f, 1, 1, 2)
                        .m_171514_(50, 32).m_171481_(-2.5f, -0.5f, 0.5f, 1, 1, 2)
                        .m_171514_(56, 32).m_171481_(1.5f, -0.5f, 0.5f, 1, 1, 2),
                PartPose.m_171423_(0f, 0f, 4f, 0.1f, 0f, 0f));

        PartDefinition tail_r0 = body.m_171599_("tail_r0",
                CubeListBuilder.m_171558_()
                        .m_171514_(16, 11).m_171481_(-1.5f, -1.5f, 0f, 3, 3, 5)
                        .m_171514_(62, 32).m_171481_(-0.5f, -2.5f, 1f, 1, 1, 2),
                PartPose.m_171423_(-1.3f, 10.5f, 1.5f, -0.85f, -0.22f, 0f));
        PartDefinition tail_r1 = tail_r0.m_171599_("tail_r1",
                CubeListBuilder.m_171558_()
                        .m_171514_(32, 11).m_171481_(-1.5f, -1.5f, 0f, 3, 3, 5)
                        .m_171514_(68, 32).m_171481_(-0.5f, -2.5f, 1f, 1, 1, 2),
                PartPose.m_171423_(0f, 0f, 5f, 0.17f, 0f, 0f));
        PartDefinition tail_r2 = tail_r1.m_171599_("tail_r2",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 19).m_171481_(-1f, -1f, 0f, 2, 2, 5)
                        .m_171514_(74, 32).m_171481_(-0.5f, -2f, 1f, 1, 1, 2),
                PartPose.m_171423_(0f, 0f, 5f, 0.17f, 0f, 0f));
        PartDefinition tail_r3 = tail_r2.m_171599_("tail_r3",
                CubeListBuilder.m_171558_()
                        .m_171514_(14, 19).m_171481_(-1f, -1f, 0f, 2, 2, 5)
                        .m_171514_(80, 32).m_171481_(-0.5f, -2f, 1f, 1, 1, 2),
                PartPose.m_171423_(0f, 0f, 5f, 0.17f, 0f, 0f));
        PartDefinition tail_r4 = tail_r3.m_171599_("tail_r4",
                CubeListBuilder.m_171558_()
                        .m_171514_(12, 26).m_171481_(-1f, -1f, 0f, 2, 2, 4),
                PartPose.m_171423_(0f, 0f, 5f, 0.17f, 0f, 0f));
        tail_r4.m_171599_("club_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(24, 26).m_171481_(-1.5f, -1.5f, 0f, 3, 3, 3)
                        .m_171514_(86, 32).m_171481_(-0.5f, -2.5f, 0.5f, 1, 1, 2)
                        .m_171514_(92, 32).m_171481_(-2.5f, -0.5f, 0.5f, 1, 1, 2)
                        .m_171514_(98, 32).m_171481_(1.5f, -0.5f, 0.5f, 1, 1, 2),
                PartPose.m_171423_(0f, 0f, 4f, 0.1f, 0f, 0f));

        // Crown spines: one centre spine and two pairs fanned left/right, tilted back.
        PartDefinition crown = headRoot.m_171599_("crown", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The five spines share one height and depth and differ only in sideways offset and tilt,
        // with the outer pairs mirrored in both (2.2/-2.2 with 0.3/-0.3, 3.6/-3.6 with 0.5/-0.5).
        crown.m_171599_("crown0", CubeListBuilder.m_171558_()
                .m_171514_(28, 19).m_171481_(-0.5f, -0.5f, 0f, 1, 1, 6),
                PartPose.m_171423_(0f, -7.5f, 2.5f, 0.9f, 0f, 0f));
        crown.m_171599_("crown1", CubeListBuilder.m_171558_()
                .m_171514_(36, 26).m_171481_(-0.5f, -0.5f, 0f, 1, 1, 5),
                PartPose.m_171423_(2.2f, -7.5f, 2.5f, 0.8f, 0.3f, 0f));
        crown.m_171599_("crown2", CubeListBuilder.m_171558_()
                .m_171514_(48, 26).m_171481_(-0.5f, -0.5f, 0f, 1, 1, 5),
                PartPose.m_171423_(-2.2f, -7.5f, 2.5f, 0.8f, -0.3f, 0f));
        crown.m_171599_("crown3", CubeListBuilder.m_171558_()
                .m_171514_(0, 32).m_171481_(-0.5f, -0.5f, 0f, 1, 1, 4),
                PartPose.m_171423_(3.6f, -7.5f, 2.5f, 0.6f, 0.5f, 0f));
        crown.m_171599_("crown4", CubeListBuilder.m_171558_()
                .m_171514_(10, 32).m_171481_(-0.5f, -0.5f, 0f, 1, 1, 4),
                PartPose.m_171423_(-3.6f, -7.5f, 2.5f, 0.6f, -0.5f, 0f));

        // Every offset pair passed to m_171514_ above stays below the two 128 values given here.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    // ---- pose ---------------------------------------------------------------------------

    // flags: bit0 = flying, bit1 or bit5 = jaws open, bit3 = bickering, bit4 = fighting
    public void pose(int flags, float age, float walk, float walkAmt, float yaw, float pitch, boolean crouching) {
        // Example: flags = 18 (16 | 2) gives open and fight, while flags = 17 gives flying and
        // fight; bits 2 and 6 and up are not read.
        boolean flying = (flags & 1) != 0;
        boolean open = (flags & (2 | 32)) != 0;
        boolean bicker = (flags & 8) != 0;
        boolean fight = (flags & 16) != 0;

        // degrees to radians, damped to 40%
        float gazeY = (yaw * 0.017453292f) * 0.40f;
        // Example: yaw = 30 gives 30 * 0.017453292 = 0.5236, damped to 0.2094; the same scaling
        // applies to pitch.
        float gazeX = (pitch * 0.017453292f) * 0.40f;

        for (int i = 0; i < 2; i++) {
            float s = (i == 0) ? +1f : -1f;       // i=0 left (+X), i=1 right (-X)
            // The right side runs 2.1 ahead in every age-driven term, so the two heads, necks and
            // tails do not move in lockstep.
            float phase = i * 2.1f;

            // neck0: slow weave; shakes hard during a fight
            float sway = Mth.m_14031_(age * 0.07f + phase) * 0.08f;
            if (fight) sway += Mth.m_14031_(age * 0.9f + phase) * 0.35f;
            // Multiplying by s mirrors the sway, so the same sway value moves the two necks away
            // from their starting values in opposite directions.
            this.neck0[i].f_104205_ = this.neck0Z[i] + sway * s;
            this.neck0[i].f_104203_ = Mth.m_14089_(age * 0.05f + phase) * 0.06f
                    + (fight ? Mth.m_14031_(age * 1.3f) * 0.3f : 0f);
            this.neck1[i].f_104203_ = Mth.m_14031_(age * 0.06f + phase) * 0.05f;

            // head: gaze + slight independent twitch; when bickering or fighting each head
            // turns to a fixed side angle instead of following the gaze.
            float headYaw = gazeY + Mth.m_14031_(age * 0.11f + phase) * 0.06f;
            // While bickering or fighting the gaze is ignored: headYaw becomes 0.7 plus a wobble,
            // positive for the left head and negative for the right.
            if (bicker || fight) headYaw = s * (0.7f + Mth.m_14031_(age * 0.5f + phase) * 0.15f);
            this.heads[i].f_104204_ = headYaw;
            // Fighting pins the head pitch at -0.3 regardless of pitch input; bickering alone
            // still follows gazeX.
            this.heads[i].f_104203_ = fight ? -0.3f : gazeX;

            // jaw: wide open when flagged, otherwise a faint idle; bickering or fighting adds snapping
            float jaw = open ? 0.6f : 0.04f + Mth.m_14031_(age * 0.05f + phase) * 0.03f;
            // Math.max keeps the jaw at least at its open or idle value, and the inner
            // Math.max(0f, ...) means a negative m_14031_ result adds no snapping.
            if (bicker || fight) jaw = Math.max(jaw, Math.max(0f, Mth.m_14031_(age * 0.8f + phase)) * 0.55f);
            this.jaws[i].f_104203_ = jaw;

            // wings: spread and flapping while flying, folded back at rest
            if (flying) {
                float flap = Mth.m_14031_(age * 0.45f) * 0.5f;
                // Both branches write the same four fields, so switching between flying and
                // resting never leaves a value behind from the other state.
                this.wingBase[i].f_104203_ = 0f;
                this.wing[i].f_104204_ = -s * 0.25f;
                this.wing[i].f_104205_ = -s * (0.35f + flap);
                this.wing2[i].f_104204_ = -s * (0.15f + Mth.m_14031_(age * 0.45f - 0.6f) * 0.2f);
            } else {
                // Resting fold with a slight breathing motion.
                float breathe = Mth.m_14031_(age * 0.06f) * 0.03f;
                this.wingBase[i].f_104203_ = -0.35f - breathe;
                this.wing[i].f_104204_ = -s * (1.25f + breathe);
                this.wing[i].f_104205_ = 0f;
                this.wing2[i].f_104204_ = -s * 0.35f;
            }

            // tails: base angled outward; idle sway plus walk gait (tails in opposite phase)
            for (int t = 0; t < TAIL; t++) {
                float idle = Mth.m_14031_(age * 0.08f - t * 0.6f + phase) * 0.08f;
                // The Math.PI offset on the right side puts the two tails in opposite phase, and
                // the -t * 0.5 term shifts each segment further along the chain; walkAmt of 0
                // removes gait entirely.
                float gait = Mth.m_14031_(walk * 0.6662f - t * 0.5f + (i == 0 ? 0f : (float) Math.PI))
                        * walkAmt * 0.22f;
                // Only the base segment adds the outward s * 0.22 (left +0.22, right -0.22); later
                // segments inherit it through the chain.
                float yRot = (t == 0 ? s * 0.22f : 0f) + idle + gait;
                this.tails[i][t].f_104204_ = yRot;
                // Rest pitch from the layer; the base segment tilts further when crouching or flying.
                this.tails[i][t].f_104203_ = tailRest[t] + (t == 0 && (crouching || flying) ? 0.4f : 0f);
            }
        }
    }

    /** Renders the torso with necks, heads, wings and tails; the crown renders separately. */
    public void renderBody(PoseStack pose, VertexConsumer buf, int light, int overlay,
                           float r, float g, float b, float a) {
        // Since necks, heads, wings and tails are all descendants of body, this single call draws
        // all of them with the angles pose() set.
        this.body.m_104306_(pose, buf, light, overlay, r, g, b, a);
    }

    public void renderCrown(PoseStack pose, VertexConsumer buf, int light, int overlay,
                            float r, float g, float b, float a) {
        // head_root holds only the crown, which pose() never moves, so it is drawn as create()
        // placed it, offset only by whatever the caller has applied to the PoseStack.
        this.head.m_104306_(pose, buf, light, overlay, r, g, b, a);
    }
}
