/*
 * A slow, heavily armoured melee mob whose hurt override cuts damage from projectiles arriving in
 * front of it. The check compares its facing with the flat direction from it to the projectile;
 * inside that cone the damage is scaled to one fifth before the base hurt logic runs. Each landed
 * melee hit also applies slowness. GeckoLib controllers loop walk or idle and play the swing and
 * block clips only when triggered.
 */
package com.talnolix.dream.entity;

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
import net.minecraft.world.entity.projectile.Projectile;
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
 * A slow, heavily armoured sentinel. It holds its ground and blocks projectiles aimed at it from
 * the front; shots from the side or behind land in full.
 *
 * <p>Its blows slow whatever they hit.</p>
 */
public class SunkenSentinel extends Monster implements GeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation SWING = RawAnimation.begin().thenPlay("swing");
    private static final RawAnimation BLOCK = RawAnimation.begin().thenPlay("block");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    public SunkenSentinel(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // Experience dropped on death.
        f_21364_ = 12;
    }

    public static AttributeSupplier.Builder createSentinelAttributes() {
        // High armour (10) and low speed (0.20) make it the slowest and most heavily armoured of
        // these mobs.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22281_, 7.0)

                .m_22268_(Attributes.f_22284_, 10.0)
                .m_22268_(Attributes.f_22279_, 0.20)
                .m_22268_(Attributes.f_22278_, 0.6)
                .m_22268_(Attributes.f_22277_, 24.0);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        // The true flag keeps the chase path even while the target is briefly out of sight.
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0, true));
        f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /** A shield snap cuts a projectile coming from the front down to a fifth of its damage. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only damage whose direct source is a projectile is checked; melee and other damage pass
        // through unchanged.
        if (source.m_7640_() instanceof Projectile p) {
            // Facing is taken from yaw alone with zero pitch, so the check ignores where the head
            // is tilted.
            Vec3 look = Vec3.m_82498_(0, m_146908_());
            Vec3 from = p.m_20182_().m_82546_(m_20182_()).m_82541_();
            // A dot product above 0.5 means the projectile is within about 60° either side of
            // straight ahead, e.g. dead ahead gives 1.0 and is blocked, while directly to the side
            // gives 0 and lands in full.
            if (look.m_82526_(new Vec3(from.f_82479_, 0, from.f_82481_).m_82541_()) > 0.5) {
                triggerAnim("action", "block");
                m_5496_(SoundEvents.f_12346_, 1.0F, 0.7F);
                // E.g. a 10-damage arrow from the front is cut to 2.
                amount *= 0.2F;
            }
        }
        // The reduced amount then goes through armour and the rest of the base damage handling.
        return super.m_6469_(source, amount);
    }

    /** A landed swing also slows the target. */
    @Override
    public boolean m_7327_(Entity target) {
        // The swing clip plays whether or not the attack lands.
        triggerAnim("action", "swing");
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity living) {
            // Slowness for 40 ticks at amplifier 1, applied only when the base attack reports a
            // hit on a living target.
            living.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 40, 1), this);
        }
        return hit;
    }

    // ---------------- animation ----------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Walk while moving, idle otherwise, blending over 4 ticks.
        controllers.add(new AnimationController<>(this, "move", 4,
                state -> state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        // This controller plays nothing by itself; it shows swing and block only when they are
        // triggered by name.
        controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("swing", SWING)
                .triggerableAnim("block", BLOCK));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    protected SoundEvent m_7515_() { return SoundEvents.f_11815_; }
    protected SoundEvent m_7975_(DamageSource src) { return SoundEvents.f_11819_; }
    protected SoundEvent m_5592_() { return SoundEvents.f_11817_; }
    @Override public float m_6100_() { return 0.6F; }
}
