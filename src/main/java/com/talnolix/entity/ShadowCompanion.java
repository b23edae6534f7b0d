/*
 * Defines a summoned companion mob that is tied to one player by UUID and exists for a fixed
 * budget of m_8024_ passes. Each pass looks the owner up again through owner() and counts life
 * down. It calls fade() when the owner cannot be found, has moved to another level, fails
 * m_6084_(), or the budget runs out. Otherwise every tenth value of f_19797_ re-picks a target
 * from the owner's combat history through valid(), and every twentieth applies an effect to
 * hostile mobs around it. bind() must run after construction. Owner and remaining life survive a
 * save through m_7380_ and m_7378_.
 */
package com.talnolix.entity;

import com.talnolix.aspect.Allies;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/** The summoned servant: a shadow that scouts for and fights its owner's enemies, leashed to him and never turning on his allies. */
public class ShadowCompanion extends PathfinderMob implements GeoEntity {

    /**
     * IDLE and WALK loop on the "move" controller, while ATTACK plays once and is reached only by
     * the "attack" trigger on the "action" controller.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack");

    /**
     * One cache per entity, handed to GeckoLib through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Amount by which scout() grows the bounding box on each side when searching for hostile mobs.
     */
    private static final double SCOUT_RANGE = 16.0;
    /**
     * Serves both as the last attribute value in createShadowAttributes and as the owner distance
     * that valid() requires a target to stay under, so changing it moves both.
     */
    private static final double LEASH = 24.0;

    @Nullable private UUID ownerId = null;
    private int life = 0;

    public ShadowCompanion(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
        this.m_21530_();
    }

    public static AttributeSupplier.Builder createShadowAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 30.0)
                .m_22268_(Attributes.f_22279_, 0.35)
                .m_22268_(Attributes.f_22281_, 5.0)
                .m_22268_(Attributes.f_22277_, LEASH);
    }

    /**
     * Stores only the UUID, so the player object is looked up again on every owner() call.
     * lifeTicks is the number of m_8024_ passes before the companion fades.
     */
    public void bind(ServerPlayer owner, int lifeTicks) {
        this.ownerId = owner.m_20148_();
        this.life = lifeTicks;
    }

    @Nullable
    public ServerPlayer owner() {
        // Yields null when the companion was never bound or m_7654_() has nothing to return.
        // Callers treat null as "owner gone".
        return ownerId == null || m_9236_().m_7654_() == null ? null
                : m_9236_().m_7654_().m_6846_().m_11259_(ownerId);
    }

    /**
     * Lower numbers win when goals share flags. Melee at 2 can take movement away from
     * FollowOwnerGoal at 3. No target goals are registered, so pickTarget is the only code here
     * that sets a target.
     */
    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.3, true));
        f_21345_.m_25352_(3, new FollowOwnerGoal(this));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        ServerPlayer owner = owner();
        // The null check comes first, so life is not decremented while there is no owner. Example:
        // bind(owner, 100) runs 99 passes normally and fades on the 100th, when --life reaches 0.
        // An unbound companion has life 0 and a null owner, so it fades on its first pass.
        if (owner == null || --life <= 0 || owner.m_9236_() != m_9236_() || !owner.m_6084_()) {
            fade();
            return;
        }
        // The modulo checks spread the work: targeting runs every 10 counts and scouting every 20.
        if (f_19797_ % 10 == 0) {
            pickTarget(owner);
        }
        if (f_19797_ % 20 == 0) {
            scout();
        }
    }

    /** Prefer whatever last hurt the owner, then whatever he last hurt; never a player, the owner or his allies; never LEASH blocks or more from him. */
    private void pickTarget(ServerPlayer owner) {
        LivingEntity current = m_5448_();
        // A target that still passes valid() is kept, so the melee goal is not restarted every ten
        // ticks.
        if (current != null && valid(current, owner)) {
            return;
        }
        LivingEntity next = owner.m_21188_();
        if (!valid(next, owner)) {
            next = owner.m_21214_();
        }
        // If neither candidate qualifies, the target is cleared rather than left pointing at a
        // stale or invalid entity.
        if (!valid(next, owner)) {
            next = null;
        }
        m_6710_(next);
    }

    private boolean valid(@Nullable LivingEntity entity, ServerPlayer owner) {
        // The null check must stay first, because every later test dereferences entity. The
        // distance is measured from the candidate to the owner, not to the companion. A mob 23.9
        // from the owner passes and one at exactly 24 fails.
        return entity != null && entity.m_6084_() && entity != owner && entity != this
                && !(entity instanceof Player) && !(entity instanceof ShadowCompanion)
                && !Allies.isFriendly(owner.m_20148_(), entity)
                && entity.m_20270_(owner) < LEASH;
    }

    /** Mark nearby hostiles with Glowing so they can be seen through walls. */
    private void scout() {
        // The 40-tick effect is twice the 20-tick scouting interval. A hostile mob that stays
        // within range therefore keeps the effect without gaps, and it lapses within 40 ticks once
        // the mob leaves. The two false flags make the effect non-ambient and hide its particles.
        for (Mob mob : m_9236_().m_6443_(Mob.class, m_20191_().m_82400_(SCOUT_RANGE),
                m -> m.m_6084_() && Allies.isHostile(m))) {
            mob.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 40, 0, false, false));
        }
    }

    /** Dissolve back into the dark, with a puff of particles. */
    public void fade() {
        // Particles are sent only on a ServerLevel. The entity is removed either way.
        if (m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + 1.0, m_20189_(), 20, 0.3, 0.6, 0.3, 0.01);
        }
        m_146870_();
    }

    // Immune to its owner's attacks.
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage whose m_7639_() entity has the owner's UUID is refused outright with false,
        // before any armour or other handling in super. The null check guards sources without such
        // an entity.
        if (ownerId != null && source.m_7639_() != null && ownerId.equals(source.m_7639_().m_20148_())) {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public boolean m_7307_(Entity other) {
        // Matching the owner by UUID returns true without consulting super. Any other entity falls
        // through to the inherited check.
        if (ownerId != null && ownerId.equals(other.m_20148_())) {
            return true;
        }
        return super.m_7307_(other);
    }

    @Override public boolean m_6785_(double distance) { return false; }
    @Override protected boolean m_6125_() { return false; }
    @Nullable @Override protected SoundEvent m_7515_() { return null; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12231_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12229_; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (ownerId != null) {
            // The key is written only when bound. m_7378_ restores null when it is absent, so an
            // unbound companion fades again after loading.
            tag.m_128362_("Owner", ownerId);
        }
        // The remaining countdown is saved, so a reload does not reset the lifetime.
        tag.m_128405_("Life", life);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.ownerId = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.life = tag.m_128451_("Life");
    }

    @Override
    public boolean m_7327_(Entity target) {
        // "action" and "attack" must match the controller and trigger names registered in
        // registerControllers, or no animation plays.
        triggerAnim("action", "attack");
        return super.m_7327_(target);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "move", 4, state ->
                state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        // This controller returns STOP on its own and plays only when the attack trigger fires.
        controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("attack", ATTACK));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    /** Stays near its owner: teleports when far, walks toward him when more than 5 blocks away, and yields to combat. */
    static class FollowOwnerGoal extends Goal {
        private final ShadowCompanion shadow;

        FollowOwnerGoal(ShadowCompanion shadow) {
            this.shadow = shadow;
            // Claiming MOVE lets this goal compete with MeleeAttackGoal for movement.
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            ServerPlayer owner = shadow.owner();
            // The goal starts only with no target and beyond 25.0 (the square of 5), so combat
            // always takes precedence.
            return owner != null && shadow.m_5448_() == null && shadow.m_20280_(owner) > 25.0;
        }

        @Override
        public void m_8037_() {
            ServerPlayer owner = shadow.owner();
            if (owner == null) {
                return;
            }
            // Past 400.0 (the square of 20) the companion jumps straight onto the owner's
            // position, keeping its own yaw and pitch. It then calls m_26573_ on its navigation.
            if (shadow.m_20280_(owner) > 400.0) {
                shadow.m_7678_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), shadow.m_146908_(), shadow.m_146909_());
                shadow.m_21573_().m_26573_();
            } else if (shadow.f_19797_ % 10 < 2) {
                shadow.m_21573_().m_5624_(owner, 1.2);
            }
        }
    }
}
