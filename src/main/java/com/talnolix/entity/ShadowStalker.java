/*
 * Defines a hostile mob that weakens in light and teleports behind its target while in darkness.
 * isExposed() compares block light against BRIGHT and drives both the tick logic and m_6469_. Each
 * m_8024_ pass counts blinkCooldown down and reapplies two effects while the mob is exposed. When
 * unexposed, with a target inside a distance band, it calls blinkBehind. Success of that call sets
 * a long cooldown and failure a short retry. Targets come from HurtByTargetGoal and a
 * nearest-player goal. GeckoLib controllers animate walking, reaching and a triggered rake.
 */
package com.talnolix.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

/** Shade-hunter: weakened and slowed in bright light, and blinks from the dark to its target's back. */
public class ShadowStalker extends Monster implements GeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    /**
     * REACH loops while m_5912_() holds; RAKE plays once per attack trigger.
     */
    private static final RawAnimation REACH = RawAnimation.begin().thenLoop("reach");
    private static final RawAnimation RAKE = RawAnimation.begin().thenPlay("rake");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private static final int BRIGHT = 12; // light level at which it counts as exposed

    /**
     * Starts at 80, so no blink can happen before 80 passes have counted it down.
     */
    private int blinkCooldown = 80;

    public ShadowStalker(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 10;
    }

    public static AttributeSupplier.Builder createStalkerAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 30.0)
                .m_22268_(Attributes.f_22281_, 6.0)
                .m_22268_(Attributes.f_22279_, 0.30)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22284_, 2.0);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.1, false));
        f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /** True while standing in light of at least BRIGHT. */
    public boolean isExposed() {
        // The comparison is inclusive: level 12 counts as exposed and 11 does not.
        return m_9236_().m_46803_(m_20183_()) >= BRIGHT;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (blinkCooldown > 0) {
            blinkCooldown--;
        }
        boolean exposed = isExposed();
        // The 40-tick effects are refreshed every 20 counts, so they persist without gaps while
        // the mob stays lit. They run out at most 40 ticks after it reaches darkness.
        if (f_19797_ % 20 == 0 && exposed) {
            m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 0, false, false));
            m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 0, false, false));
        }
        LivingEntity target = m_5448_();
        if (target == null) {
            return;
        }
        double dist = m_20280_(target);
        // 16.0 and 400.0 are the squares of 4 and 20, so the mob neither blinks when already close
        // nor from far away. Light blocks any blink.
        if (!exposed && blinkCooldown <= 0 && dist > 16.0 && dist < 400.0) {
            // blink behind the target; retry soon if no spot was found
            blinkCooldown = blinkBehind(target) ? 120 + f_19796_.m_188503_(60) : 20;
        }
    }

    /** Teleports to a dark, solid, unobstructed spot behind the target; returns false if none is found. */
    private boolean blinkBehind(LivingEntity target) {
        Vec3 look = target.m_20154_();
        // The look vector is flattened to the horizontal plane. A nearly vertical look leaves
        // almost nothing to normalise and has no usable "behind", so it is rejected.
        Vec3 side = new Vec3(look.f_82479_, 0, look.f_82481_);
        if (side.m_82556_() < 1.0E-4) {
            return false;
        }
        side = side.m_82541_();
        // Nine candidates are tried, reach 2, 3, 1.5 crossed with a height offset of 0, +1, -1,
        // and the first that passes wins. Example: a target at (10.5, 64.2, 10.5) facing +z gives
        // side (0,0,1), so the first candidate is (10.5, 64, 8.5).
        for (double reach : new double[]{2.0, 3.0, 1.5}) {
            for (int dy : new int[]{0, 1, -1}) {
                double x = target.m_20185_() - side.f_82479_ * reach;
                double y = Math.floor(target.m_20186_()) + dy;
                double z = target.m_20189_() - side.f_82481_ * reach;
                BlockPos pos = BlockPos.m_274561_(x, y, z);
                // A candidate is skipped if it is lit to BRIGHT or more, if the block below fails
                // m_60783_ for its upward face, or if m_45756_ rejects the mob's m_6095_ box
                // placed there.
                if (m_9236_().m_46803_(pos) >= BRIGHT
                        || !m_9236_().m_8055_(pos.m_7495_()).m_60783_(m_9236_(), pos.m_7495_(), Direction.UP)
                        || !m_9236_().m_45756_(this, m_6095_().m_20585_(x, y, z))) {
                    continue;
                }
                if (m_9236_() instanceof ServerLevel sl) {
                    // The first puff uses the coordinates from before the move and the second uses
                    // the destination, so this must happen before m_6021_.
                    sl.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + 1.3, m_20189_(), 20, 0.3, 0.8, 0.3, 0.02);
                    sl.m_8767_(ParticleTypes.f_123755_, x, y + 1.3, z, 20, 0.3, 0.8, 0.3, 0.02);
                }
                m_6021_(x, y, z);
                m_21573_().m_26573_();
                // After arriving the mob turns to face the target and plays a low-pitched sound at
                // 0.45.
                m_21563_().m_24960_(target, 180.0F, 90.0F);
                m_5496_(SoundEvents.f_11852_, 1.0F, 0.45F);
                return true;
            }
        }
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "move", 5, state ->
                state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        // While m_5912_() is false the controller is reset, so the next reach starts from its
        // first frame.
        controllers.add(new AnimationController<>(this, "reach", 6, state -> {
            if (this.m_5912_()) {
                return state.setAndContinue(REACH);
            }
            state.getController().forceAnimationReset();
            return PlayState.STOP;
        }));
        controllers.add(new AnimationController<>(this, "attack", 0, state -> PlayState.STOP)
                .triggerableAnim("rake", RAKE));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    @Override
    public boolean m_7327_(Entity target) {
        // "attack" and "rake" must match the controller and trigger registered in
        // registerControllers.
        triggerAnim("attack", "rake");
        return super.m_7327_(target);
    }

    /** Takes 50% more damage while exposed to light. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The multiplier is applied before super sees the amount. For example, 6 damage becomes 9
        // while lit.
        return super.m_6469_(source, isExposed() ? amount * 1.5F : amount);
    }

    @Override
    public float m_6100_() {
        return 0.5F + f_19796_.m_188501_() * 0.1F;
    }

    @Override
    protected SoundEvent m_7515_() { return SoundEvents.f_11899_; }

    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_11849_; }

    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_11900_; }
}
