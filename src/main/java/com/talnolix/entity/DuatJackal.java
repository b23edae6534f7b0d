package com.talnolix.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Duat Jackal, the Echo bound to an Anubis soul: a lean hound of the underworld, animated
 * with GeckoLib. Its bite slows the target and weakens it for a moment.
 */
public class DuatJackal extends PathfinderMob implements GeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    /**
     * Idle and walk loop for as long as they are chosen. The bite plays once per trigger.
     */
    private static final RawAnimation BITE = RawAnimation.begin().thenPlay("bite");

    /**
     * Each jackal gets its own cache, built from this instance.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    public DuatJackal(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Drops no experience.
        this.f_21364_ = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
            .m_22268_(Attributes.f_22276_, 28.0D)
            .m_22268_(Attributes.f_22279_, 0.36D)
            .m_22268_(Attributes.f_22281_, 5.0D)
            .m_22268_(Attributes.f_22284_, 3.0D)
            .m_22268_(Attributes.f_22278_, 0.2D)
            .m_22268_(Attributes.f_22277_, 32.0D);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers win when goals compete. Floating comes first so it keeps swimming in a
        // fight, and the leap is tried before the melee chase.
        f_21345_.m_25352_(1, new FloatGoal(this));
        // The argument is the leap's upward push.
        f_21345_.m_25352_(3, new LeapAtTargetGoal(this, 0.4f));
        // Chases at 1.35 times its speed and keeps following a target it cannot see.
        f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.35D, true));
        f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 8.0f));
        f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Every 8 ticks, one mote of pale ash drifts off the body.
        if (this.m_9236_() instanceof ServerLevel sl && f_19797_ % 8 == 0) {
            // One particle per burst, scattered 0.3, 0.2 and 0.4 blocks on the three axes,
            // drifting at 0.005.
            sl.m_8767_(ParticleTypes.f_123790_,
                this.m_20185_(), this.m_20186_() + 0.8, this.m_20189_(),
                1, 0.3, 0.2, 0.4, 0.005);
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Triggered before the super call, so the bite plays even when the attack then misses.
        this.triggerAnim("attack", "bite");
        // The controller name "attack" and the animation name "bite" must match those registered
        // in registerControllers, or the trigger plays nothing.
        boolean hit = super.m_7327_(target);
        // Slowness for two seconds and weakness for three, at level I, only on a landed hit.
        if (hit && target instanceof LivingEntity le) {
            le.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 40, 0), this);
            le.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 60, 0), this);
        }
        return hit;
    }

    /** Never despawns on its own: an Echo stays until its owner dismisses it. */
    @Override public boolean m_6785_(double distance) { return false; }
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12619_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12404_; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // Four ticks of blending between walk and idle. The controller is rechecked every frame,
        // so the choice follows movement.
        registrar.add(new AnimationController<>(this, "move", 4, state ->
            state.setAndContinue(state.isMoving() ? WALK : IDLE)
        ));
        // Plays only when the bite is triggered; the 0-tick transition lets it start at once.
        registrar.add(new AnimationController<>(this, "attack", 0, state -> PlayState.STOP)
            .triggerableAnim("bite", BITE));
    }

    @Override
    protected void m_8024_() {
        // The aggression flag is set after the parent has updated the target.
        super.m_8024_();
        // Recomputed on every call, so the flag clears as soon as there is no target.
        this.m_21561_(this.m_5448_() != null);
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }
}
