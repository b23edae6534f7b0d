/*
 * Defines a melee monster that also throws fireballs, animated through GeckoLib. m_8024_ counts
 * flingTimer down while a target exists. At zero it launches three SmallFireball instances, but
 * only if the target is between 5 and 18 blocks away and m_142582_ is true. m_7327_ plays the claw
 * animation, and on a hit it calls m_20254_(4) on the target and spawns particles. Both attacks
 * start their animations with triggerAnim on the "action" controller, which plays nothing until
 * triggered.
 */
package com.talnolix.dream.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.SmallFireball;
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
 * The Fallen Devil.
 * Melee fiend that leaps at its target, sets it alight on a hit, and now and then
 * flings a volley of small fireballs from range.
 */
public class FallenDevil extends Monster implements GeoEntity {

    /**
     * IDLE and WALK loop and are chosen by the "move" controller. CLAW and FLING play once and run
     * only through the trigger names registered on "action".
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation CLAW = RawAnimation.begin().thenPlay("claw");
    private static final RawAnimation FLING = RawAnimation.begin().thenPlay("fling");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Counts down once per m_8024_ call that finds a target. Starting at 80, the 80th such call
     * reaches zero and attempts the first volley.
     */
    private int flingTimer = 80;

    public FallenDevil(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 20;
    }

    public static AttributeSupplier.Builder createDevilAttributes() {
        // Starts from the builder Monster.m_33035_ returns and overrides five attributes with
        // fixed values.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 80.0D)
                .m_22268_(Attributes.f_22281_, 10.0D)
                .m_22268_(Attributes.f_22284_, 8.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(Attributes.f_22277_, 32.0D);
    }

    @Override
    protected void m_8099_() {
        // Six goals go to f_21345_ at priorities 0 to 7, and two go to f_21346_ at priorities 1
        // and 2.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new LeapAtTargetGoal(this, 0.5F));
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.15D, false));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.7D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<Player>(this, Player.class, true));
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();

        LivingEntity target = this.m_5448_();
        if (target == null) return;

        // The pre-decrement lets a timer of 1 become 0 and fall through to fire.
        if (--this.flingTimer > 0) return;
        double dist = this.m_20270_(target);
        // A failed range or m_142582_ check resets the timer to only 20, so the volley is retried
        // soon. It does not wait for the full cooldown.
        if (dist < 5.0D || dist > 18.0D || !this.m_142582_(target)) {
            this.flingTimer = 20;
            return;
        }
        // Fire a spread of three small fireballs at the target.
        this.flingTimer = 100 + this.m_217043_().m_188503_(40);
        this.triggerAnim("action", "fling");
        this.m_5496_(SoundEvents.f_11705_, 1.0F, 0.6F);
        for (int i = 0; i < 3; i++) {
            // Each fireball recomputes the vector from this entity to the target's mid-height,
            // which is its position raised by half of m_20206_.
            Vec3 aim = target.m_20182_().m_82520_(0, target.m_20206_() / 2.0F, 0).m_82492_(this.m_20185_(), this.m_20188_(), this.m_20189_());
            // Only the x and z components get gaussian jitter scaled by 0.6; y is aimed exactly.
            // This spreads the three shots sideways.
            SmallFireball ball = new SmallFireball(this.m_9236_(), this,
                    aim.f_82479_ + this.m_217043_().m_188583_() * 0.6D, aim.f_82480_,
                    aim.f_82481_ + this.m_217043_().m_188583_() * 0.6D);
            // Each ball starts at this entity's x and z, 0.2 below the m_20188_ height.
            ball.m_6034_(this.m_20185_(), this.m_20188_() - 0.2D, this.m_20189_());
            this.m_9236_().m_7967_(ball);
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The animation triggers before super.m_7327_, so it plays whether or not the hit lands.
        this.triggerAnim("action", "claw");
        boolean hit = super.m_7327_(target);
        if (hit) {
            target.m_20254_(4);
        }
        // Particles are sent only when m_9236_ is a ServerLevel, because m_8767_ is called on that
        // type.
        if (hit && this.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123744_, target.m_20185_(), target.m_20186_() + 1.0D, target.m_20189_(),
                    12, 0.3D, 0.5D, 0.3D, 0.02D);
        }
        return hit;
    }

    @Override
    public boolean m_142535_(float distance, float damageMultiplier, DamageSource source) {
        // Returns false for every distance, multiplier and source.
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The "move" controller uses a transition length of 4 and keeps running via
        // setAndContinue. It picks WALK whenever state.isMoving() is true.
        controllers.add(new AnimationController<>(this, "move", 4, state ->
                state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        // Returning STOP keeps this controller idle. The names "claw" and "fling" must match the
        // triggerAnim calls in m_7327_ and m_8024_.
        controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("claw", CLAW)
                .triggerableAnim("fling", FLING));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_11701_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource src) {
        return SoundEvents.f_12561_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11703_;
    }

    @Override
    public float m_6100_() {
        // Returns a fixed 0.6 regardless of state.
        return 0.6F;
    }
}
