/*
 * An amphibious hostile mob that paths over land and water, breathes underwater and is not pushed
 * by flowing fluid. When its own AI moves it in water, travel replaces vanilla movement with slow
 * swimming that drifts up or down toward the target's height and is damped each tick. A landed
 * melee hit pulls the victim toward it, drags it down if the victim is in water and slows it. A
 * player wearing the Bastion set is lifted slightly instead and gets no slowness.
 */
package com.talnolix.dream.entity;

import com.talnolix.forge.FallenSet;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * An amphibious lake creature. It walks on land, swims in water and breathes there, and tries to
 * drag its prey under the surface.
 *
 * <p>Players wearing the Bastion set are not dragged down or slowed by its grab.</p>
 */
public class LakeLurker extends Monster implements GeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation SWIM = RawAnimation.begin().thenLoop("swim");
    private static final RawAnimation GRAB = RawAnimation.begin().thenPlay("grab");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    public LakeLurker(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        f_21364_ = 12;
        // A water path malus of zero lets the pathfinder plan routes through water as freely as
        // over land.
        m_21441_(BlockPathTypes.WATER, 0.0F);
        m_274367_(1.0F);
    }

    public static AttributeSupplier.Builder createLurkerAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 38.0)
                .m_22268_(Attributes.f_22281_, 6.0)
                .m_22268_(Attributes.f_22277_, 28.0)
                .m_22268_(Attributes.f_22279_, 0.26)
                .m_22268_(Attributes.f_22284_, 4.0);
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        // Amphibious navigation is what allows paths to continue from land into water and back.
        return new AmphibiousPathNavigation(this, level);
    }

    @Override
    protected void m_8099_() {
        // The false flag means the chase does not keep its path once the target is out of sight.
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.1, false));
        f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.8));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public boolean m_6040_() {
        // Lets the Lurker stay submerged without drowning.
        return true;
    }

    @Override
    public boolean m_6063_() {
        // Stops water currents from shoving it off its course.
        return false;
    }

    @Override
    public void m_7023_(Vec3 travelVector) {
        // The custom swim runs only where this side drives the entity's movement and only in
        // water; on land it falls back to vanilla travel.
        if (m_6109_() && m_20069_()) {
            // swims slowly, drifting up or down toward its target's height
            m_19920_(0.06F, travelVector);
            LivingEntity target = m_5448_();
            if (target != null) {
                double dy = target.m_20186_() - m_20186_();
                // The vertical nudge is 0.02 per block of height gap, capped to ±0.04 per tick,
                // e.g. a target 5 blocks up gives 0.1, capped to 0.04, and 1 block down gives
                // −0.02.
                m_20256_(m_20184_().m_82520_(0, Math.max(-0.04, Math.min(0.04, dy * 0.02)), 0));
            }
            m_6478_(MoverType.SELF, m_20184_());
            // Scaling velocity by 0.88 after each move acts as water drag, so speed levels off
            // instead of building up every tick.
            m_20256_(m_20184_().m_82490_(0.88));
        } else {
            super.m_7023_(travelVector);
        }
    }

    /** The snatching grab — pulls the victim toward it and slows it. */
    @Override
    public boolean m_7327_(Entity target) {
        // The clip is triggered before the hit is resolved, so it plays on misses too.
        triggerAnim("action", "grab");
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity living) {
            // tug: it tries to haul the victim beneath the surface
            Vec3 pull = m_20182_().m_82546_(living.m_20182_()).m_82541_().m_82490_(0.5);
            boolean armoured = living instanceof Player player && FallenSet.BASTION.worn(player);
            // A victim in water and not wearing the set is pushed down by 0.3; in every other case
            // it gets a small 0.1 lift with the same horizontal pull.
            living.m_5997_(pull.f_82479_, living.m_20069_() && !armoured ? -0.3 : 0.1, pull.f_82481_);
            // Flags the victim's velocity as changed so the pull reaches its client.
            living.f_19864_ = true;
            if (!armoured) {
                // Slowness for 60 ticks at amplifier 1, i.e. level II; a player wearing the set is
                // spared it.
                living.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 1), this);
            }
        }
        return hit;
    }

    // ---------------- animation ----------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "move", 4, state -> {
            // Any time in water shows the swim clip, even when the Lurker is not moving.
            if (m_20069_()) {
                return state.setAndContinue(SWIM);
            }
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
        controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("grab", GRAB));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    /**
     * The ambient sound is picked fresh on each call, so it changes with whether the Lurker is in
     * water at that moment.
     */
    protected SoundEvent m_7515_() { return m_20069_() ? SoundEvents.f_11816_ : SoundEvents.f_11815_; }
    protected SoundEvent m_7975_(DamageSource src) { return SoundEvents.f_11819_; }
    protected SoundEvent m_5592_() { return SoundEvents.f_11817_; }
    @Override public float m_6100_() { return 0.55F; }
}
