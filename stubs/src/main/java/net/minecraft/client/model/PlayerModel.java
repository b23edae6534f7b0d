// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public class PlayerModel<T extends net.minecraft.world.entity.LivingEntity> extends net.minecraft.client.model.HumanoidModel<T> {
    public final ModelPart f_103374_, f_103375_; // leftSleeve, rightSleeve
    public final ModelPart f_103376_, f_103377_; // leftPants, rightPants
    public final ModelPart f_103378_;            // jacket

    /**
     * The slim flag is ignored here. Minecraft keeps it to offset held items for slim arms.
     */
    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        f_103374_ = root.m_171324_("left_sleeve"); f_103375_ = root.m_171324_("right_sleeve");
        f_103376_ = root.m_171324_("left_pants"); f_103377_ = root.m_171324_("right_pants");
        f_103378_ = root.m_171324_("jacket");
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        f_103376_.m_104315_(f_102814_); f_103377_.m_104315_(f_102813_);
        f_103374_.m_104315_(f_102812_); f_103375_.m_104315_(f_102811_);
        f_103378_.m_104315_(f_102810_);
    }
}
