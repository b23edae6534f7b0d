/*
 * Builds and animates a model of back plates and a six-segment tail. create() defines the part
 * tree, which the constructor later walks by name; it keeps the tail segments in order and records
 * each one's rest f_104203_. pose() sets per-form scales and rewrites the tail rotations from
 * those rest values on every call. render() draws everything under the body part with whatever
 * pose was set last.
 */
package com.talnolix.client.godincarnate;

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
 * Plates over the back and a six-segment tail, posed on the player's body with a tail swing
 * layered on top. Built for a 64x64 texture.
 */
public final class GodIncarnatePlatesModel {

    /**
     * Key the layer passes to m_171103_ to get the baked root that the constructor walks.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            TalnoLix.id("god_incarnate_plates"), "main");

    /**
     * Must equal the number of nested tailN parts in create(); a larger value makes the
     * constructor ask for a part that create() never defines.
     */
    private static final int TAIL = 6;

    private final ModelPart root;
    private final ModelPart plates;
    private final ModelPart[] tail = new ModelPart[TAIL];
    /**
     * Rest values are captured once at construction. pose() then sets each angle from rest plus
     * offsets instead of adding to last frame's value, which would drift over time.
     */
    private final float[] tailRest = new float[TAIL];

    public GodIncarnatePlatesModel(ModelPart root) {
        this.root = root;
        ModelPart body = root.m_171324_("body");
        this.plates = body.m_171324_("plates");
        // Starts at body because tail0 is body's child and each tailN is the child of tailN-1; the
        // loop descends that chain one level per step.
        ModelPart seg = body;
        for (int i = 0; i < TAIL; i++) {
            seg = seg.m_171324_("tail" + i);
            tail[i] = seg;
            tailRest[i] = seg.f_104203_;
        }
    }

    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Has no cubes and no offset; it is the common parent of plates and tail that render()
        // draws from.
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_(),
                PartPose.f_171404_);

        // Plates down the back: a centre row of four.
        PartDefinition plates = body.m_171599_("plates", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 0.0F, 2.0F));
        // Each plate is a blade plus a one-wide tip cube that starts where the blade ends. For
        // example, plate_c0's blade runs from z -0.5 to 4.5 and its tip starts at 4.5. The centre
        // plates sit at y 4, 8, 11.2 and 12 inside the plates group, which sits 2 units back, and
        // all are tilted 0.3 on the first rotation.
        plates.m_171599_("plate_c0",
                CubeListBuilder.m_171558_().m_171514_(28, 0)
                        .m_171481_(-0.5F, -4.0F, -0.5F, 1, 4, 5)
                        .m_171514_(18, 26).m_171481_(-0.5F, -3.5F, 4.5F, 1, 3, 1),
                PartPose.m_171423_(0.0F, 4.0F, 0.0F, 0.3F, 0.0F, 0.0F));
        plates.m_171599_("plate_c1",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-0.5F, -5.0F, -0.5F, 1, 5, 6)
                        .m_171514_(46, 19).m_171481_(-0.5F, -4.5F, 5.5F, 1, 4, 1),
                PartPose.m_171423_(0.0F, 8.0F, 0.0F, 0.3F, 0.0F, 0.0F));
        plates.m_171599_("plate_c2",
                CubeListBuilder.m_171558_().m_171514_(14, 0)
                        .m_171481_(-0.5F, -5.0F, -0.5F, 1, 5, 6)
                        .m_171514_(50, 19).m_171481_(-0.5F, -4.5F, 5.5F, 1, 4, 1),
                PartPose.m_171423_(0.0F, 11.2F, 0.0F, 0.3F, 0.0F, 0.0F));
        plates.m_171599_("plate_c3",
                CubeListBuilder.m_171558_().m_171514_(32, 11)
                        .m_171481_(-0.5F, -3.0F, -0.5F, 1, 3, 4)
                        .m_171514_(22, 26).m_171481_(-0.5F, -2.5F, 3.5F, 1, 2, 1),
                PartPose.m_171423_(0.0F, 12.0F, 0.0F, 0.3F, 0.0F, 0.0F));
        // Side plates, three per side.
        plates.m_171599_("plate_l0",
                CubeListBuilder.m_171558_().m_171514_(42, 11)
                        .m_171481_(-0.5F, -3.0F, -0.5F, 1, 3, 4)
                        .m_171514_(26, 26).m_171481_(-0.5F, -2.5F, 3.5F, 1, 2, 1),
                PartPose.m_171423_(1.6F, 4.5F, 0.0F, 0.3F, 0.0F, 0.3F));
        plates.m_171599_("plate_l1",
                CubeListBuilder.m_171558_().m_171514_(52, 11)
                        .m_171481_(-0.5F, -3.0F, -0.5F, 1, 3, 4)
                        .m_171514_(30, 26).m_171481_(-0.5F, -2.5F, 3.5F, 1, 2, 1),
                PartPose.m_171423_(1.6F, 7.5F, 0.0F, 0.3F, 0.0F, 0.3F));
        plates.m_171599_("plate_l2",
                CubeListBuilder.m_171558_().m_171514_(54, 19)
                        .m_171481_(-0.5F, -2.0F, -0.5F, 1, 2, 3)
                        .m_171514_(12, 31).m_171481_(-0.5F, -1.5F, 2.5F, 1, 1, 1),
                PartPose.m_171423_(1.6F, 9.5F, 0.0F, 0.3F, 0.0F, 0.3F));
        // Mirrors plate_l0 across x with the third rotation sign flipped; the sizes match, but it
        // uses its own texture offsets.
        plates.m_171599_("plate_r0",
                CubeListBuilder.m_171558_().m_171514_(0, 19)
                        .m_171481_(-0.5F, -3.0F, -0.5F, 1, 3, 4)
                        .m_171514_(34, 26).m_171481_(-0.5F, -2.5F, 3.5F, 1, 2, 1),
                PartPose.m_171423_(-1.6F, 4.5F, 0.0F, 0.3F, 0.0F, -0.3F));
        plates.m_171599_("plate_r1",
                CubeListBuilder.m_171558_().m_171514_(10, 19)
                        .m_171481_(-0.5F, -3.0F, -0.5F, 1, 3, 4)
                        .m_171514_(38, 26).m_171481_(-0.5F, -2.5F, 3.5F, 1, 2, 1),
                PartPose.m_171423_(-1.6F, 7.5F, 0.0F, 0.3F, 0.0F, -0.3F));
        plates.m_171599_("plate_r2",
                CubeListBuilder.m_171558_().m_171514_(0, 26)
                        .m_171481_(-0.5F, -2.0F, -0.5F, 1, 2, 3)
                        .m_171514_(16, 31).m_171481_(-0.5F, -1.5F, 2.5F, 1, 1, 1),
                PartPose.m_171423_(-1.6F, 9.5F, 0.0F, 0.3F, 0.0F, -0.3F));

        // The tail: a chain of segments, each child of the last.
        PartDefinition tail0 = body.m_171599_("tail0",
                CubeListBuilder.m_171558_().m_171514_(40, 0)
                        .m_171481_(-2.0F, -2.0F, 0.0F, 4, 4, 5)
                        .m_171514_(42, 26).m_171481_(-0.5F, -3.0F, 1.0F, 1, 1, 2),
                PartPose.m_171423_(0.0F, 10.5F, 1.5F, -0.8F, 0.0F, 0.0F));
        // Each child sits 5 units along z, the length of its parent's main cube, so the joints
        // meet end to end. tail4 is 4 long, so tail5 sits at 4. The five 0.16 bends add up to 0.8,
        // cancelling tail0's -0.8, so at rest the tip points the same way as the body.
        PartDefinition tail1 = tail0.m_171599_("tail1",
                CubeListBuilder.m_171558_().m_171514_(0, 11)
                        .m_171481_(-1.5F, -1.5F, 0.0F, 3, 3, 5)
                        .m_171514_(48, 26).m_171481_(-0.5F, -2.5F, 1.0F, 1, 1, 2),
                PartPose.m_171423_(0.0F, 0.0F, 5.0F, 0.16F, 0.0F, 0.0F));
        PartDefinition tail2 = tail1.m_171599_("tail2",
                CubeListBuilder.m_171558_().m_171514_(16, 11)
                        .m_171481_(-1.5F, -1.5F, 0.0F, 3, 3, 5)
                        .m_171514_(54, 26).m_171481_(-0.5F, -2.5F, 1.0F, 1, 1, 2),
                PartPose.m_171423_(0.0F, 0.0F, 5.0F, 0.16F, 0.0F, 0.0F));
        PartDefinition tail3 = tail2.m_171599_("tail3",
                CubeListBuilder.m_171558_().m_171514_(20, 19)
                        .m_171481_(-1.0F, -1.0F, 0.0F, 2, 2, 5)
                        .m_171514_(0, 31).m_171481_(-0.5F, -2.0F, 1.0F, 1, 1, 2),
                PartPose.m_171423_(0.0F, 0.0F, 5.0F, 0.16F, 0.0F, 0.0F));
        PartDefinition tail4 = tail3.m_171599_("tail4",
                CubeListBuilder.m_171558_().m_171514_(34, 19)
                        .m_171481_(-1.0F, -1.0F, 0.0F, 2, 2, 4)
                        .m_171514_(6, 31).m_171481_(-0.5F, -2.0F, 1.0F, 1, 1, 2),
                PartPose.m_171423_(0.0F, 0.0F, 5.0F, 0.16F, 0.0F, 0.0F));
        tail4.m_171599_("tail5",
                CubeListBuilder.m_171558_().m_171514_(8, 26)
                        .m_171481_(-0.5F, -0.5F, 0.0F, 1, 1, 4),
                PartPose.m_171423_(0.0F, 0.0F, 4.0F, 0.16F, 0.0F, 0.0F));

        // Every texture offset above assumes this 64 by 64 size.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** Scales the plates and tail for the form and layers the tail motion. */
    public void pose(int form, float age, float walk, float walkAmt, boolean crouching) {
        // form has no bounds check. Form 0 leaves every scale at 1, while form 2 gives 1.24 on the
        // last two plate scale fields and 1.12 on the first. A negative form shrinks the parts.
        float grow = 1.0F + 0.12F * form;
        plates.f_233553_ = 1.0F + 0.06F * form;
        plates.f_233554_ = grow;
        plates.f_233555_ = grow;

        // Scaling the root segment scales the whole tail chain.
        float tailGrow = 1.0F + 0.06F * form;
        tail[0].f_233553_ = tailGrow;
        tail[0].f_233554_ = tailGrow;
        tail[0].f_233555_ = tailGrow;

        for (int i = 0; i < TAIL; i++) {
            // A travelling wave down the tail plus a sway keyed to the player's stride.
            float idle = Mth.m_14031_(age * 0.08F - i * 0.6F) * 0.07F;
            // Scales with walkAmt, so when walkAmt is 0 only the idle wave remains.
            float stride = Mth.m_14031_(walk * 0.6662F - i * 0.5F) * walkAmt * 0.22F;
            tail[i].f_104204_ = idle + stride;
            // Only segment 0 gets the slow bob of up to 0.03 and the 0.35 crouch lift, and because
            // the children inherit it, the whole tail rises. Crouching moves tail0 from -0.8 to
            // about -0.45.
            tail[i].f_104203_ = tailRest[i]
                    + (i == 0 ? Mth.m_14089_(age * 0.05F) * 0.03F : 0.0F)
                    + (crouching && i == 0 ? 0.35F : 0.0F);
        }
    }

    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay,
                       float r, float g, float b, float a) {
        // Looks up body by name on each call and draws it with its children, which brings along
        // both the plates and the tail. pose() should run before this; otherwise the scales and
        // angles from the previous call are drawn.
        root.m_171324_("body").m_104306_(pose, buffer, light, overlay, r, g, b, a);
    }
}
