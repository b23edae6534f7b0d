/*
 * Implements an undead hostile whose two mechanics live in its attack and damage overrides. A
 * successful hit adds capped freezing and a short Slowness. After normal damage is applied, the
 * damage override checks whether health fell under 40% with a living attacker and, at most once
 * per life, tries to teleport the wight 2.5 blocks behind that attacker. The sank flag carries
 * that once-per-life rule between calls. The "swing" and "rise" triggers connect these overrides
 * to the "action" animation controller.
 */
package com.talnolix.dream.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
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
 * Barrow Wight — armoured undead hostile.
 *
 * Mechanics: its hits add freezing to victims that can freeze and apply a
 * short Slowness; once per life, below 40% health, it sinks into the ground
 * and rises behind its attacker.
 */
public class BarrowWight extends Monster implements GeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation SWING = RawAnimation.begin().thenPlay("swing");
    private static final RawAnimation RISE = RawAnimation.begin().thenPlay("rise");

    private static final int FROST_PER_HIT = 70;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private boolean sank = false; // one sink-and-rise per life

    public BarrowWight(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 10;
    }

    public static AttributeSupplier.Builder createWightAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 34.0)
                .m_22268_(Attributes.f_22281_, 6.0)
                .m_22268_(Attributes.f_22284_, 6.0)
                .m_22268_(Attributes.f_22279_, 0.26)
                .m_22268_(Attributes.f_22277_, 28.0);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.1, false));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 10.0f));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));

        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The animation fires before the hit is resolved, so the swing plays on misses too.
        this.triggerAnim("action", "swing");
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity le) {
            // With t as the current freezing ticks and r as the value from m_146888_, the result
            // is min(t+60, r+70): t=0 gives 60, and once t passes r+10, further hits only raise it
            // to r+70.
            if (le.m_142079_()) le.m_146917_(Math.min(le.m_146891_() + 60, le.m_146888_() + 70));
            // Every successful hit adds 40 ticks of first-level Slowness, even on targets that
            // cannot freeze.
            le.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 40, 0), this);
        }
        return hit;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage is applied first, so the health check below sees the value after the hit; when
        // super reports no damage, the dive is skipped.
        boolean hurt = super.m_6469_(source, amount);
        // Signature: below 40% life, the wight melts back into the ground
        // and rises behind its attacker. One dive per life.
        if (hurt && !sank && this.m_6084_() && this.m_21223_() < this.m_21233_() * 0.4F
                && source.m_7639_() instanceof LivingEntity attacker
                && this.m_9236_() instanceof ServerLevel sl) {
            // With max health 34 the threshold is 13.6, so a hit that leaves 13 health triggers
            // the dive and one that leaves 14 does not. Damage with no living causing entity never
            // triggers it. Setting sank here spends the single dive even if the teleport below
            // fails.
            sank = true;
            sl.m_8767_(ParticleTypes.f_123790_, this.m_20185_(), this.m_20186_() + 1.0,
                    this.m_20189_(), 40, 0.4, 0.8, 0.4, 0.02);
            // The unit vector from the attacker's yaw is scaled by -2.5 and added to its position,
            // which gives a point 2.5 blocks opposite the way the attacker faces.
            Vec3 behind = attacker.m_20182_().m_82549_(
                    Vec3.m_82498_(0, attacker.m_146908_()).m_82490_(-2.5));
            // Rise only if the teleport behind the attacker succeeds;
            // otherwise the wight stays where it is.
            if (this.m_20984_(behind.f_82479_, attacker.m_20186_(), behind.f_82481_, false)) {
                // These particles use the wight's position after the teleport, unlike the first
                // burst, which marks where it sank.
                sl.m_8767_(ParticleTypes.f_123746_, this.m_20185_(), this.m_20186_() + 1.0,
                        this.m_20189_(), 20, 0.3, 0.6, 0.3, 0.02);
                this.m_5496_(SoundEvents.f_12404_, 1.2F, 0.6F);
                this.triggerAnim("action", "rise");
                // The wight retargets the attacker, replacing any target it had before.
                this.m_6710_(attacker);
            }
        }
        return hurt;
    }

    // region Animation
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "move", 4, state ->
                state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        // A zero-tick transition; the predicate always returns STOP, so SWING and RISE play only
        // when the damage and attack overrides trigger them by these names.
        controllers.add(new AnimationController<>(this, "action", 0,
                state -> PlayState.STOP)
                .triggerableAnim("swing", SWING)
                .triggerableAnim("rise", RISE));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    @Override
    protected SoundEvent m_7515_() { return SoundEvents.f_12451_; }
    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12453_; }
    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_12452_; }
    @Override
    public float m_6100_() { return 0.7F; }
    // endregion
}
