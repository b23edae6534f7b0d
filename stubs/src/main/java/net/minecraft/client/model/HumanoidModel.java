// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;

public class HumanoidModel<T extends net.minecraft.world.entity.LivingEntity> extends net.minecraft.client.model.EntityModel<T> {
    public final ModelPart f_102808_, f_102809_, f_102810_; // head, hat, body
    public final ModelPart f_102811_, f_102812_;            // rightArm, leftArm
    public final ModelPart f_102813_, f_102814_;            // rightLeg, leftLeg

    public HumanoidModel(ModelPart root) {
        f_102808_ = root.m_171324_("head"); f_102809_ = root.m_171324_("hat"); f_102810_ = root.m_171324_("body");
        f_102811_ = root.m_171324_("right_arm"); f_102812_ = root.m_171324_("left_arm");
        f_102813_ = root.m_171324_("right_leg"); f_102814_ = root.m_171324_("left_leg");
    }

    /** setupAnim: head follows the look, arms and legs swing with the walk. */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Only the look and the walking swing are set here. Minecraft's setupAnim also poses
        // crouching, riding, attacking and held-item arms.
        f_102808_.f_104204_ = netHeadYaw * ((float) Math.PI / 180F);
        f_102808_.f_104203_ = headPitch * ((float) Math.PI / 180F);
        float swing = (float) Math.cos(limbSwing * 0.6662F);
        f_102811_.f_104203_ = swing * limbSwingAmount;
        f_102812_.f_104203_ = -swing * limbSwingAmount;
        f_102813_.f_104203_ = -swing * 1.4F * limbSwingAmount;
        f_102814_.f_104203_ = swing * 1.4F * limbSwingAmount;
        f_102809_.m_104315_(f_102808_);
    }
    /**
     * renderToBuffer draws nothing here, unlike Minecraft, which renders every part.
     */
    @Override public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay, float r, float g, float b, float a) {}
}
