/*
 * A GeckoLib-animated monster that leaps at its target from range and limits its own falling
 * speed. m_8099_ registers two goal lists, with the nested GlideAtTargetGoal at priority 2 ahead
 * of melee at 3. When that goal's m_8036_ check passes, it sets the mob's motion vector directly,
 * once. m_8107_ caps downward speed whenever m_20096_ is false, and isGliding reads the same flags
 * and vector so the 'move' controller can show the glide loop. m_7327_ fires the 'peck' trigger on
 * the 'action' controller before running the inherited attack.
 */
package com.talnolix.dream.entity;

import java.util.EnumSet;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Cliff Gaunt: a monster that glides down from ledges instead of falling
 * and leaps at its target from a distance.
 */
public class CliffGaunt extends Monster implements GeoEntity {

    /**
     * The 'move' controller picks one of the looping animations each time it runs; PECK plays once
     * and starts only when triggerAnim names it.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation GLIDE = RawAnimation.begin().thenLoop("glide");
    private static final RawAnimation PECK = RawAnimation.begin().thenPlay("peck");

    /**
     * Per-instance GeckoLib cache, created in the field initializer and returned by
     * getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    public CliffGaunt(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 8;
    }

    /**
     * Starts from the Monster builder returned by m_33035_ and overrides five attribute values;
     * each m_22268_ call returns the builder, so the calls chain.
     */
    public static AttributeSupplier.Builder createGauntAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 22.0)
                .m_22268_(Attributes.f_22281_, 5.0)
                .m_22268_(Attributes.f_22284_, 2.0)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22277_, 32.0);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers win when goals compete for the same flags, so FloatGoal at 0 outranks
        // everything and the glide goal at 2 beats the melee goal at 3.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new GlideAtTargetGoal(this));
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.1, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // The second list holds target selectors: retaliating against an attacker at 1 comes
        // before seeking the nearest Player at 2.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Slow fall: the gaunt never plummets from ledges, it glides.
        Vec3 movement = this.m_20184_();
        // Only applies while m_20096_ is false, and both other components are kept, so a leap
        // still carries forward: (0.2, -0.5, 0.1) becomes (0.2, -0.08, 0.1), while upward or
        // slower-falling motion is left as is.
        if (!this.m_20096_() && movement.f_82480_ < -0.08) {
            this.m_20334_(movement.f_82479_, -0.08, movement.f_82481_);
        }
    }

    /** True while falling through air, gliding down. */
    public boolean isGliding() {
        // The second component must be strictly below zero, so the rising part and the peak of a
        // leap do not count as gliding; m_20069_ being true also rules it out.
        return !this.m_20096_() && !this.m_20069_() && this.m_20184_().f_82480_ < 0.0;
    }

    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        return false; // Gliders take no fall damage.
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The trigger fires before the inherited attack resolves, so the peck animation plays
        // whether or not the hit lands.
        this.triggerAnim("action", "peck");
        return super.m_7327_(target);
    }

    /**
     * Target in sight at glide range: leap toward it. The farther away, the
     * faster the leap.
     */
    static class GlideAtTargetGoal extends Goal {
        private final CliffGaunt mob;
        /**
         * Set in m_8056_ and counted down only inside m_8036_, one step per check; the goal cannot
         * start while it is positive.
         */
        private int cooldown = 0;

        GlideAtTargetGoal(CliffGaunt mob) {
            this.mob = mob;
            // Claims JUMP and MOVE, so lower-priority goals that need either flag are held off
            // while this goal is selected.
            this.m_7021_(EnumSet.of(Goal.Flag.JUMP, Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // The check that brings the count down to zero still returns false; only a later check
            // can pass.
            if (cooldown > 0) {
                cooldown--;
                return false;
            }
            LivingEntity target = mob.m_5448_();
            // A target, a true m_20096_ and a passing m_142582_ check are all required, so a leap
            // never starts in mid-air.
            if (target == null || !mob.m_20096_() || !mob.m_142582_(target)) return false;
            double dist = mob.m_20270_(target);
            // Both ends are inclusive: at 4.9 the check fails, at 5 and at 14 it passes, and at
            // 14.1 it fails.
            return dist >= 5 && dist <= 14;
        }

        @Override
        public boolean m_8045_() {
            // Returning false makes the goal one-shot: m_8056_ sets the motion once, and the rest
            // of the arc is left to that motion and to the cap in m_8107_.
            return false;
        }

        @Override
        public void m_8056_() {
            LivingEntity target = mob.m_5448_();
            // Covers a target that was cleared between m_8036_ and this call.
            if (target == null) return;
            Vec3 toTarget = target.m_20182_().m_82546_(mob.m_20182_());
            Vec3 horizontal = new Vec3(toTarget.f_82479_, 0, toTarget.f_82481_).m_82541_();
            double distance = Math.sqrt(toTarget.f_82479_ * toTarget.f_82479_ + toTarget.f_82481_ * toTarget.f_82481_);
            // Speed grows with horizontal distance up to a cap: at 8, 0.12 * 8 = 0.96; at 14, 1.68
            // is cut to 1.6, so the cap applies from about 13.3 onward.
            double glide = Math.min(1.6, 0.12 * distance);
            // The upward part is 0.55 plus 5% of the target's height above the mob: a target 4
            // higher gives 0.55 + 0.2 = 0.75, and a lower target adds nothing.
            mob.m_20334_(horizontal.f_82479_ * glide, 0.55 + Math.max(0, toTarget.f_82480_) * 0.05,
                    horizontal.f_82481_ * glide);
            mob.m_5496_(SoundEvents.f_12230_, 1.0F, 0.7F);
            // The cooldown is 60 plus a random amount drawn with bound 40, and it is counted in
            // m_8036_ checks, not in wall time.
            cooldown = 60 + mob.m_217043_().m_188503_(40);
        }
    }

    // --- Animation ---

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // GLIDE is tested first, so a mob that is both falling and moving shows GLIDE, not WALK;
        // the 4 sets the blend length between loops.
        controllers.add(new AnimationController<>(this, "move", 4, state -> {
            if (isGliding()) {
                return state.setAndContinue(GLIDE);
            }
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
        // The predicate always returns STOP, so this controller plays only what triggerAnim starts
        // under the name 'peck'.
        controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("peck", PECK));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12259_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12231_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12229_;
    }

    @Override
    public float m_6100_() {
        return 1.3F;
    }
}
