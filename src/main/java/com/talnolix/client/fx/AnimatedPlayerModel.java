/*
 * Layers an FX clip over the normal player pose each frame: the parent sets the pose first, then
 * the clip FxPlayer.clipFor returns for this player is sampled at the current time and blended
 * into arms, legs and body, with the head turned additively on top. Players whose main arm is left
 * get the sides swapped and two rotation channels negated.
 */
package com.talnolix.client.fx;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

/** Vanilla player model whose limbs the FX system can override. */
public class AnimatedPlayerModel extends PlayerModel<AbstractClientPlayer> {

  /**
   * Degrees to radians (pi/180); clip tracks store degrees.
   */
  private static final float RAD = 0.017453292F;

  public AnimatedPlayerModel(ModelPart root, boolean slim) {
    super(root, slim);
  }

  @Override
  public void m_6973_(AbstractClientPlayer player, float swing, float amount, float age, float headYaw, float headPitch) {
    super.m_6973_(player, swing, amount, age, headYaw, headPitch);

    FxPlayer.ActiveClip active = FxPlayer.clipFor(player);
    if (active == null || player.m_5803_()) return; // sleeping keeps the vanilla pose

    float t = active.time(age);
    FxClip clip = active.clip();
    float w = clip.weight(t);
    // FxClip.weight is zero at the clip's start and end, so nothing is touched then; a 20-tick
    // clip at t=1 gives w=0.5.
    if (w <= 0f) return;

    // left-handed players get the clip mirrored
    boolean mirror = player.m_5737_() == HumanoidArm.LEFT;
    override(f_102811_, clip.sample(mirror ? "left_arm" : "right_arm", t), w, mirror);
    override(f_102812_, clip.sample(mirror ? "right_arm" : "left_arm", t), w, mirror);
    // Leg tracks apply only when m_20159_ reports false.
    if (!player.m_20159_()) {
      override(f_102813_, clip.sample(mirror ? "left_leg" : "right_leg", t), w, mirror);
      override(f_102814_, clip.sample(mirror ? "right_leg" : "left_leg", t), w, mirror);
    }
    override(f_102810_, clip.sample("body", t), w, mirror);
    float[] head = clip.sample("head", t);
    if (head != null) {
      // additive: FX turns the head further from the vanilla look
      f_102808_.f_104203_ += head[0] * RAD * w;
      f_102808_.f_104204_ += (mirror ? -head[1] : head[1]) * RAD * w;
      f_102808_.f_104205_ += (mirror ? -head[2] : head[2]) * RAD * w;
    }

    // Runs after all overrides so each paired part is given the final FX angles.
    f_102809_.m_104315_(f_102808_);
    f_103376_.m_104315_(f_102814_);
    f_103377_.m_104315_(f_102813_);
    f_103374_.m_104315_(f_102812_);
    f_103375_.m_104315_(f_102811_);
    f_103378_.m_104315_(f_102810_);
  }

  private static void override(ModelPart part, float[] pose, float w, boolean mirror) {
    // No track for this bone keeps the parent pose.
    if (pose == null) return;
    // Blends from the current angle toward the track by w: w=0.5, a current 0.2 rad and a track of
    // 90 degrees (1.571 rad) give about 0.885 rad.
    part.f_104203_ = Mth.m_14179_(w, part.f_104203_, pose[0] * RAD);
    part.f_104204_ = Mth.m_14179_(w, part.f_104204_, (mirror ? -pose[1] : pose[1]) * RAD);
    part.f_104205_ = Mth.m_14179_(w, part.f_104205_, (mirror ? -pose[2] : pose[2]) * RAD);
  }
}
