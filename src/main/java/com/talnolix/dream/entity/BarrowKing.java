/*
 * Implements a boss mob whose server-side AI step runs three health-driven abilities: a one-time
 * enrage that adds a speed modifier, a grave call that spawns tagged BarrowWight minions, and a
 * barrow wind that pushes, hurts, freezes and slows nearby players. The step reads and resets the
 * callTimer and windTimer countdowns and the enraged flag, and enraged shortens both reset
 * intervals. Its attack override adds a forward cleave against other players. Each ability fires a
 * named trigger on the "action" animation controller, so those names must stay in sync with
 * registerControllers.
 */
package com.talnolix.dream.entity;

import com.talnolix.dream.DreamRegistry;

import java.util.UUID;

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
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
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
 * Barrow King — mini-boss.
 *
 * Signature mechanics:
 * - Grave call: below 75% health, summons up to 2 wight minions (at most 4 alive).
 * - Barrow wind: periodic knockback, damage, freezing and slowness burst.
 * - Enrage: below 33% health, speed surges and the abilities come faster.
 * - Ground cleave: sweeping frontal-arc melee.
 */
public class BarrowKing extends Monster implements GeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation CLEAVE = RawAnimation.begin().thenPlay("cleave");
    private static final RawAnimation CALL = RawAnimation.begin().thenPlay("call");
    private static final RawAnimation HOWL = RawAnimation.begin().thenPlay("howl");

    /**
     * A fixed id lets the enrage step find a speed modifier that was already added, so the same
     * modifier is never stacked a second time.
     */
    private static final UUID ENRAGE_ID = UUID.fromString("8a3f0e1c-52b6-4d5e-9c7a-1b2e3f4a5b60");

    /** Entity tag marking this king's summons. */
    public static final String MINION_TAG = "shadowslave.barrow_king_minion";

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * These starting counts apply only once: the first call comes 160 eligible AI steps after
     * health first drops under 75%, and the first wind comes 240 steps after the king first has a
     * target. After that, the reset values in the AI step take over.
     */
    private int callTimer = 160;
    private int windTimer = 240;
    /**
     * Nothing in this class clears the flag, so the enrage happens once per instance, even if the
     * king heals back above 33%.
     */
    private boolean enraged = false;

    public BarrowKing(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 250;
        this.m_274367_(1.5F);
    }

    public static AttributeSupplier.Builder createKingAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 360.0)
                .m_22268_(Attributes.f_22281_, 14.0)
                .m_22268_(Attributes.f_22284_, 12.0)
                .m_22268_(Attributes.f_22285_, 4.0)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22279_, 0.24)
                .m_22268_(Attributes.f_22277_, 40.0);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0, true));
        // Stalks, doesn't wander.
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 16.0f));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));

        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // The true flag means a player must be in sight to be picked as a target.
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // The early return skips everything below on the client or when there is no target, so
        // both timers pause while the king is idle.
        if (!(this.m_9236_() instanceof ServerLevel sl) || this.m_5448_() == null) return;

        // Fraction of max health: 90 of 360 gives 0.25, which is under both the 0.33 enrage and
        // the 0.75 call thresholds, so both can fire in the same step.
        float hp = this.m_21223_() / this.m_21233_();

        // Enrage below 33%: the king rises properly.
        if (!enraged && hp < 0.33F) {
            enraged = true;
            AttributeInstance speed = this.m_21051_(Attributes.f_22279_);
            // MULTIPLY_TOTAL with 0.35 scales the final value by 1.35: the base 0.24 becomes 0.324
            // when no other modifiers are present.
            if (speed != null && speed.m_22111_(ENRAGE_ID) == null) {
                speed.m_22125_(new AttributeModifier(ENRAGE_ID,
                        "Barrow King risen", 0.35, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
            this.m_5496_(SoundEvents.f_12563_, 1.5F, 0.6F);
            sl.m_8767_(ParticleTypes.f_123745_, this.m_20185_(), this.m_20186_() + 2.0,
                    this.m_20189_(), 60, 1.0, 1.5, 1.0, 0.05);
        }

        // Grave call: under 75% health, every 220 ticks (140 enraged).
        if (hp < 0.75F && --callTimer <= 0) {
            // Because of the short-circuit &&, the timer counts down only while health is under
            // 75%. Once enraged, calls repeat every 140 steps instead of 220.
            callTimer = enraged ? 140 : 220;
            graveCall(sl);
        }

        // Barrow wind: periodic area knockback.
        if (--windTimer <= 0) {
            // The wind does not depend on health; it repeats every 180 steps when enraged and
            // every 260 otherwise.
            windTimer = enraged ? 180 : 260;
            barrowWind(sl);
        }
    }

    private void graveCall(ServerLevel sl) {
        // Counts wights within 24 blocks of the king's hitbox that carry MINION_TAG. The tag is a
        // shared constant, so tagged wights from any king nearby count toward this cap, while
        // untagged wights do not.
        int alive = sl.m_6443_(BarrowWight.class,
                this.m_20191_().m_82400_(24.0),
                w -> w.m_19880_().contains(MINION_TAG)).size();
        if (alive >= 4) return; // cap the crypt

        this.triggerAnim("action", "call");
        this.m_5496_(SoundEvents.f_11868_, 1.5F, 0.6F);
        // Tops the count up toward 4: with 0, 1 or 2 alive it summons 2, and with 3 alive it
        // summons 1.
        int summon = Math.min(2, 4 - alive);
        for (int i = 0; i < summon; i++) {
            BarrowWight w = DreamRegistry.BARROW_WIGHT.get().m_20615_(sl);
            // A null from the entity type is skipped, so fewer than summon wights can appear.
            if (w == null) continue;
            // A random factor times 2π gives the angle, which puts the wight on a circle of radius
            // 3.5 at the king's height; angle 0 gives an offset of +3.5 on x and 0 on z.
            double ang = this.m_217043_().m_188500_() * Math.PI * 2;
            Vec3 at = this.m_20182_().m_82520_(Math.cos(ang) * 3.5, 0, Math.sin(ang) * 3.5);
            w.m_7678_(at.f_82479_, this.m_20186_(), at.f_82481_, this.m_146908_(), 0);

            // Fall back to the king's feet if the chosen spot is obstructed.
            if (!sl.m_45786_(w)) w.m_7678_(this.m_20185_(), this.m_20186_(), this.m_20189_(), this.m_146908_(), 0);

            // MINION_TAG is what graveCall counts, so each wight added here counts toward the cap
            // on later calls.
            w.m_20049_(MINION_TAG);
            w.m_20049_("shadowslave.shore_mob");
            w.m_20049_("shadowslave.nightmare_boss");
            // The target is set before the wight joins the level, so it starts on the king's
            // current target, which the AI step's early return keeps non-null.
            w.m_6710_(this.m_5448_());
            sl.m_7967_(w);
            sl.m_8767_(ParticleTypes.f_123790_, at.f_82479_, this.m_20186_() + 0.5, at.f_82481_,
                    40, 0.4, 0.6, 0.4, 0.02);
        }
    }

    private void barrowWind(ServerLevel sl) {
        // The animation, sounds and particles play on every wind, even when no player is in range.
        this.triggerAnim("action", "howl");
        this.m_5496_(SoundEvents.f_11886_, 2.0F, 0.4F);
        this.m_5496_(SoundEvents.f_12363_, 1.5F, 0.5F);
        sl.m_8767_(ParticleTypes.f_175821_, this.m_20185_(), this.m_20186_() + 2.0,
                this.m_20189_(), 120, 4.0, 1.5, 4.0, 0.15);
        // Only players within 10 blocks of the hitbox that pass m_6084_ and for whom m_7500_ is
        // false are affected.
        for (LivingEntity e : sl.m_6443_(LivingEntity.class,
                this.m_20191_().m_82400_(10.0),
                e -> e instanceof Player && e.m_6084_() && !((Player) e).m_7500_())) {
            Vec3 push = e.m_20182_().m_82546_(this.m_20182_());
            // Flattening and normalizing give a unit outward direction, so every player gets the
            // same 1.6 horizontal and 0.4 upward push at any distance. A player exactly at the
            // king's x and z gets a zero vector and only the upward part.
            push = new Vec3(push.f_82479_, 0, push.f_82481_).m_82541_();
            e.m_5997_(push.f_82479_ * 1.6, 0.4, push.f_82481_ * 1.6);
            e.f_19864_ = true;
            e.m_6469_(this.m_269291_().m_269333_(this), 5.0F);
            // With t as the current freezing ticks and r as the value from m_146888_, the result
            // is min(t+80, r+120), so repeated winds raise t by 80 each time until it is pinned at
            // r+120.
            if (e.m_142079_()) {
                // Add 80 freezing ticks, capped 120 above the freeze threshold.
                e.m_146917_(Math.min(e.m_146891_() + 80, e.m_146888_() + 120));
            }
            // Slowness lasts 80 ticks at amplifier 1 (the second level) and is applied even to
            // players that cannot freeze.
            e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 80, 1), this);
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The animation, the sweep and the sound do not depend on hit, so all three happen even
        // when the main strike fails.
        this.triggerAnim("action", "cleave");
        boolean hit = super.m_7327_(target);
        // Ground cleave: a frontal sweep hitting adjacent players in a forward arc.
        Vec3 facing = Vec3.m_82498_(0, this.m_146908_());
        // 70% of the value read through m_21133_; with the builder's 14 that is 9.8 per swept
        // player.
        float cleave = (float) this.m_21133_(Attributes.f_22281_) * 0.7F;
        // The box grows 3.5 blocks horizontally and 1 vertically; the main target and the king are
        // left out, and only players are swept.
        for (LivingEntity e : this.m_9236_().m_6443_(LivingEntity.class,
                this.m_20191_().m_82377_(3.5, 1.0, 3.5),
                e -> e != target && e != this && e instanceof Player)) {
            Vec3 to = e.m_20182_().m_82546_(this.m_20182_());
            // Dot product of the facing vector and the flattened unit direction. Above 0.3 means
            // within about 72.5 degrees of facing on either side; a player straight behind gives
            // -1 and is skipped.
            if (facing.m_82526_(new Vec3(to.f_82479_, 0, to.f_82481_).m_82541_()) > 0.3) {
                e.m_6469_(this.m_269291_().m_269333_(this), cleave);
                e.m_147240_(0.8, -facing.f_82479_, -facing.f_82481_);
            }
        }
        this.m_5496_(SoundEvents.f_12317_, 1.4F, 0.6F);
        return hit;
    }

    @Override
    public boolean m_142535_(float fallDistance, float mult, DamageSource src) {
        return false;
    }

    @Override
    public boolean m_6785_(double distanceSquared) {
        return false; // kings don't despawn
    }

    // region Animation
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A 5-tick transition. Unlike the crawler there is no climb state, only walk or idle.
        controllers.add(new AnimationController<>(this, "move", 5, state ->
                state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        // The three names must match the strings used by the attack override, graveCall and
        // barrowWind.
        controllers.add(new AnimationController<>(this, "action", 0,
                state -> PlayState.STOP)
                .triggerableAnim("cleave", CLEAVE)
                .triggerableAnim("call", CALL)
                .triggerableAnim("howl", HOWL));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    @Override
    protected SoundEvent m_7515_() { return SoundEvents.f_12559_; }
    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12561_; }
    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_12560_; }
    @Override
    public float m_6100_() { return 0.5F; }
    // endregion
}
