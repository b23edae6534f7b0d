/*
 * Defines a flying melee mob with a GeckoLib model. Movement uses a FlyingMoveControl and the
 * FlyingPathNavigation built in m_6037_, and the goals registered here attack and look around but
 * include none that pick a target. On the server, m_8107_ emits a particle every 8 ticks and every
 * 60 ticks applies a hidden effect to nearby Enemy mobs not friendly to the owner returned by
 * Allies.allyOf. Each successful hit in m_7327_ adds freeze ticks and a short effect to the
 * target, while the "attack" controller plays the strike animation it triggers.
 */
package com.talnolix.entity;

import com.talnolix.aspect.Allies;

import java.util.UUID;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

// A flying owl that freezes what it strikes and, when it has an ally owner, periodically
// puts an effect on nearby hostile mobs that aren't friendly to that owner.
public class RimeOwl extends PathfinderMob implements GeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("fly");
    private static final RawAnimation STRIKE = RawAnimation.begin().thenPlay("strike");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    public RimeOwl(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
        // Replaces the default move control; the navigation from m_6037_ is the matching flying
        // one.
        this.f_21342_ = new FlyingMoveControl(this, 20, true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 28.0D)
                .m_22268_(Attributes.f_22280_, 0.7D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22281_, 5.0D)
                .m_22268_(Attributes.f_22284_, 2.0D)
                .m_22268_(Attributes.f_22277_, 32.0D);
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.m_26440_(false);
        nav.m_7008_(true);
        nav.m_26443_(true);
        return nav;
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        // Runs at 1.4 times speed with its boolean flag true; since m_8099_ adds no
        // target-selector goals, it only acts once a target is set elsewhere.
        this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.4D, true));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Client instances return here, so particles and effect pulses come from the server alone.
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        // A particle every 8 ticks; every 60 ticks an effect on nearby hostiles.
        if (f_19797_ % 8 == 0) {
            sl.m_8767_(ParticleTypes.f_175821_, m_20185_(), m_20186_() + 0.8D, m_20189_(), 1, 0.4D, 0.3D, 0.4D, 0.005D);
        }
        // Both checks share the same tick counter, so on ticks such as 120 or 240 a particle and
        // the effect pulse happen together.
        if (f_19797_ % 60 == 0) {
            UUID owner = Allies.allyOf(this);
            // An owl with no ally owner applies nothing, because the friendliness filter needs an
            // owner to compare against.
            if (owner != null) {
                // Searches the bounding box grown by 12 in every direction, skipping itself, dead
                // entities, anything not Enemy and anything friendly to the owner.
                for (LivingEntity e : sl.m_6443_(LivingEntity.class,
                        m_20191_().m_82400_(12.0D),
                        le -> le != this && le.m_6084_() && le instanceof Enemy
                                && !Allies.isFriendly(owner, le))) {
                    // Lasts 80 ticks and is reapplied every 60, so a hostile staying in range
                    // keeps it with 20 ticks of overlap; the two false flags make it non-ambient
                    // and without visible particles.
                    e.m_147207_(new MobEffectInstance(MobEffects.f_19619_, 80, 0, false, false), this);
                }
            }
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Triggered before the hit is resolved, so the strike animation plays even when
        // super.m_7327_ returns false.
        triggerAnim("attack", "strike");
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity living) {
            // Freeze the target past the freezing threshold, then apply the strike effect.
            if (living.m_142079_()) {
                // Math.max keeps a larger existing value; otherwise the target gets 40 more than
                // m_146891_, so a threshold of 140 gives 180.
                living.m_146917_(Math.max(living.m_146888_(), living.m_146891_() + 40));
            }
            // Applied to every living target hit, including those whose m_142079_ is false, such
            // as another RimeOwl, which gets only this 40-tick effect.
            living.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 40, 0), this);
        }
        return hit;
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // Returns false for every fall, whatever the distance, multiplier or source.
        return false;
    }

    @Override
    protected void m_7840_(double y, boolean onGround, BlockState state, BlockPos pos) {
    }

    @Override
    public boolean m_142079_() {
        // Because this is false, an owl struck by another owl skips the freeze-tick step in
        // m_7327_.
        return false;
    }

    @Override
    public boolean m_6785_(double dist) {
        return false;
    }

    @Override
    protected SoundEvent m_7515_() { return null; } // mute

    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12231_; }

    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_12404_; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "move", 4, state -> {
            // The m_20096_ check comes first, so the fly loop plays whenever it is false, moving
            // or not.
            if (!m_20096_()) return state.setAndContinue(FLY);
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
        // Stays stopped until m_7327_ triggers "strike"; the controller and trigger names must
        // match those used there.
        controllers.add(new AnimationController<>(this, "attack", 0, state -> PlayState.STOP)
                .triggerableAnim("strike", STRIKE));
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        m_21561_(m_5448_() != null); // aggressive while it has a target
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }
}
