/*
 * Defines a Wolf subclass reworked into a hostile pack hunter. Taming, feeding and breeding are
 * disabled and the goals are rebuilt. Each m_8024_ pass counts fleeCooldown down. The first pass
 * that finds a target plays a sound and gives that target to nearby hounds that have none, marking
 * them so they do not repeat the call. LickWoundsGoal reads fleeCooldown and health to run away
 * from the target, and when it stops it resets the cooldown and heals. GeckoLib controllers show
 * walking, a held leap pose while airborne, and a triggered bite.
 */
package com.talnolix.entity;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Pack predator: howls to gather nearby hounds, leaps, and flees to lick its wounds when below 30% health. */
public class StarvingHound extends Wolf implements GeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    /**
     * thenPlayAndHold keeps the final leap frame until the "leap" controller resets.
     */
    private static final RawAnimation LEAP = RawAnimation.begin().thenPlayAndHold("leap");
    private static final RawAnimation BITE = RawAnimation.begin().thenPlay("bite");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Number of m_8024_ passes after a flight ends before LickWoundsGoal may start again.
     */
    private static final int FLEE_COOLDOWN = 200;
    /**
     * Fraction of m_21233_() below which fleeing is allowed. If m_21233_() is 14, the threshold is
     * 4.2.
     */
    private static final float FLEE_BELOW = 0.3F;

    /**
     * True from the first pass with a target until a pass with none, so each hunt produces at most
     * one call.
     */
    private boolean howled = false;
    /**
     * Shared with LickWoundsGoal, which reads it in m_8036_ and sets it in m_8041_. Zero means
     * fleeing is allowed.
     */
    private int fleeCooldown = 0;

    public StarvingHound(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
        this.f_21364_ = 5;
    }

    public static AttributeSupplier.Builder createHoundAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 14.0)
                .m_22268_(Attributes.f_22279_, 0.33)
                .m_22268_(Attributes.f_22281_, 4.0)
                .m_22268_(Attributes.f_22277_, 32.0);
    }

    // Cannot be interacted with, fed or bred.
    @Override public InteractionResult m_6071_(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    @Override public boolean m_6898_(ItemStack stack) { return false; }
    @Override public boolean m_7848_(Animal other) { return false; }
    @Nullable @Override public Wolf m_142606_(ServerLevel level, AgeableMob otherParent) { return null; }
    @Override protected boolean m_8028_() { return true; }
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12619_; }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(1, new FloatGoal(this));
        // At priority 2, LickWoundsGoal outranks leaping and melee. Because it claims MOVE, it can
        // take movement away from an ongoing attack.
        f_21345_.m_25352_(2, new LickWoundsGoal(this));
        f_21345_.m_25352_(3, new LeapAtTargetGoal(this, 0.4F));
        f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.2, true));
        f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.9));
        f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        // retaliate against attackers and alert nearby pack members
        f_21346_.m_25352_(1, new HurtByTargetGoal(this).m_26044_());
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (fleeCooldown > 0) {
            fleeCooldown--;
        }
        LivingEntity target = m_5448_();
        if (target == null) {
            howled = false; // re-arm the pack call for the next hunt
            return;
        }
        // On first acquiring a target, howl and rally idle hounds within 16 blocks.
        if (!howled) {
            howled = true;
            m_5496_(SoundEvents.f_12620_, 1.6F, 0.7F + f_19796_.m_188501_() * 0.15F);
            for (StarvingHound other : m_9236_().m_6443_(StarvingHound.class,
                    m_20191_().m_82400_(16.0), h -> h != this && h.m_5448_() == null)) {
                other.m_6710_(target);
                // Recruits are marked as having howled, so their own next pass does not repeat the
                // call and pull in a further ring of hounds.
                other.howled = true;
            }
        }
    }

    // ---------- flee to lick wounds ----------

    static class LickWoundsGoal extends Goal {
        private final StarvingHound hound;
        private int ticks;

        LickWoundsGoal(StarvingHound hound) {
            this.hound = hound;
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // A target is required as well as low health, so a wounded hound with nothing to flee
            // from stays put.
            return hound.fleeCooldown <= 0 && hound.m_5448_() != null
                    && hound.m_21223_() < hound.m_21233_() * FLEE_BELOW;
        }

        @Override
        public void m_8056_() {
            // Caps the flight at 60 m_8037_ calls, even if the path never completes.
            ticks = 60;
            LivingEntity target = hound.m_5448_();
            if (target == null) return;
            // The destination comes from DefaultRandomPos.m_148407_ with 12, 5 and the target's
            // position. If it yields null, no move order is given, but the sound still plays.
            Vec3 away = DefaultRandomPos.m_148407_(hound, 12, 5, target.m_20182_());
            if (away != null) {
                hound.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 1.4);
            }
            hound.m_5496_(SoundEvents.f_12625_, 1.0F, 0.8F);
        }

        /**
         * The goal ends when the 60 ticks run out or m_26571_ reports true for the navigation,
         * whichever comes first.
         */
        @Override public boolean m_8045_() { return ticks > 0 && !hound.m_21573_().m_26571_(); }
        @Override public void m_8037_() { ticks--; }

        @Override
        public void m_8041_() {
            // Runs however the goal ended, so every flight is followed by the full 200-pass
            // cooldown.
            hound.fleeCooldown = FLEE_COOLDOWN;
            hound.m_5634_(3.0F); // licked-clean wounds, not full-health
        }
    }

    // ---------- animation ----------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "move", 4, state ->
                state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        controllers.add(new AnimationController<>(this, "leap", 3, state -> {
            // The leap pose is held only while m_20096_() and m_20069_() are both false and a
            // target exists. Otherwise the controller resets so the next leap starts from the
            // beginning.
            if (!this.m_20096_() && !this.m_20069_() && this.m_5448_() != null) {
                return state.setAndContinue(LEAP);
            }
            state.getController().forceAnimationReset();
            return PlayState.STOP;
        }));
        controllers.add(new AnimationController<>(this, "attack", 0, state -> PlayState.STOP)
                .triggerableAnim("bite", BITE));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    @Override
    public boolean m_7327_(Entity target) {
        // "attack" and "bite" must match the trigger registered on the "attack" controller.
        triggerAnim("attack", "bite");
        return super.m_7327_(target);
    }
}
