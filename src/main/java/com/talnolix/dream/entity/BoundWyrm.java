/*
 * Runs a chained boss. On the server, each step first runs the parent step and pulls the wyrm back
 * toward the arena anchor. Then, only while it has a target, it drives three countdowns and a
 * one-time enrage from its health fraction. The lunge, sweep and shriek counters share the enraged
 * flag, which shortens each reset period once it is set. sweep and shriek are called only from
 * that step, and both fire animations through the "action" controller, whose trigger names must
 * match those registered in registerControllers. Summoned minions carry MINION_TAG, which is how
 * shriek counts them toward the cap.
 */
package com.talnolix.dream.entity;

import com.talnolix.dream.DreamRegistry;
import com.talnolix.dream.isles.IslesLayout;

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
 * The Bound Wyrm: a boss chained to the anchor arena.
 *
 * A melee prowler held within 13 blocks of its post: { 480 HP, 15 damage, 0.26 base speed }.
 * It lunges and bites (every bite slows), sweeps nearby players away with a knockback AoE,
 * shrieks to summon Chained Wyrms once below 60% HP, and enrages below 33% HP for +35% speed.
 * It takes no fall damage and never despawns. Geckolib loops idle/walk and plays
 * bite/sweep/shriek on command; the shriek and sweep run server-side.
 */
public class BoundWyrm extends Monster implements GeoEntity {
    /**
     * Loops repeat until replaced; the three thenPlay clips run once each time they are triggered
     * by name.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation BITE = RawAnimation.begin().thenPlay("bite");
    private static final RawAnimation SWEEP = RawAnimation.begin().thenPlay("sweep");
    private static final RawAnimation SHRIEK = RawAnimation.begin().thenPlay("shriek");

    /** "Straining at the chain": the below-33% enrage speed bonus. */
    private static final UUID ENRAGE_ID = UUID.fromString("5e4f3a2b-1c0d-4e9f-8a7b-6c5d4e3f2a19");

    /** Tag on the Chained Wyrms summoned by this Bound Wyrm's shriek. */
    public static final String MINION_TAG = "shadowslave.bound_wyrm_minion";

    /**
     * Shared by the constructor's restriction radius and the horizontal push-back distance in the
     * server step, so changing it moves both.
     */
    private static final int CHAIN_LENGTH = 13;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * These countdowns drop by one per server step, but only while a target exists. The start
     * values set the delay before the first lunge, sweep and shriek; later resets use the enraged
     * or normal periods.
     */
    private int lungeTimer = 100;
    private int sweepTimer = 220;
    private int shriekTimer = 300;
    /**
     * Set once below 33% health and never cleared in this class, so the shorter periods stay for
     * the rest of the fight.
     */
    private boolean enraged = false;

    /**
     * The post is read from IslesLayout.anchorArena() once here, while the push-back in the server
     * step rereads it every call.
     */
    public BoundWyrm(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 360;
        this.m_274367_(1.5F);
        // the chain: restricted to the area around the arena anchor
        BlockPos post = BlockPos.m_274446_(IslesLayout.anchorArena());
        m_21446_(post, CHAIN_LENGTH);
    }

    /**
     * Builds on the monster defaults; the 480, 15 and 0.26 entries are the health, damage and
     * speed figures given in the class description.
     */
    public static AttributeSupplier.Builder createBoundAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 480.0D)
                .m_22268_(Attributes.f_22281_, 15.0D)
                .m_22268_(Attributes.f_22284_, 14.0D)
                .m_22268_(Attributes.f_22285_, 4.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.26D)
                .m_22268_(Attributes.f_22277_, 40.0D);
    }

    /**
     * Lower numbers take precedence: floating comes first, then the melee chase. For targeting,
     * whoever hurt it outranks the nearest player.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 20.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Client copies stop here, so position correction, enrage and all three attacks happen
        // only on the server.
        if (!(m_9236_() instanceof ServerLevel server)) return;

        // past the chain length, push back toward the post
        Vec3 post = IslesLayout.anchorArena();
        Vec3 off = m_20182_().m_82546_(post);
        double horizontalDist = Math.sqrt(off.f_82479_ * off.f_82479_ + off.f_82481_ * off.f_82481_);
        // Worked example: 15 blocks out gives a pull of (15 - 13) * 0.2 = 0.4 added to velocity
        // each step, and from 16 blocks on the pull is capped at 0.6. Height is ignored, so only
        // the horizontal circle is enforced.
        if (horizontalDist > CHAIN_LENGTH) {
            Vec3 back = new Vec3(-off.f_82479_, 0.0D, -off.f_82481_).m_82541_()
                    .m_82490_(Math.min(0.6D, (horizontalDist - CHAIN_LENGTH) * 0.2D));
            m_20256_(m_20184_().m_82549_(back));
        }

        LivingEntity target = m_5448_();
        // Without a target no timer counts down and enrage cannot trigger, but the chain pull
        // above still runs.
        if (target == null) return;
        // Fraction of max health; for example, 158 of 480 is about 0.329, which is under both the
        // 0.33 enrage line and the 0.6 shriek line.
        float health = m_21223_() / m_21233_();

        // enrage below 33%: a roar, then faster for good
        if (!enraged && health < 0.33F) {
            enraged = true;
            AttributeInstance speed = this.m_21051_(Attributes.f_22279_);
            // The id check keeps a second copy of the modifier from being added. With only the
            // base 0.26 speed, the total multiply gives 0.26 * 1.35 = 0.351.
            if (speed != null && speed.m_22111_(ENRAGE_ID) == null) {
                speed.m_22125_(new AttributeModifier(ENRAGE_ID, "Straining at the chain", 0.35D,
                        AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
            m_5496_(SoundEvents.f_11794_, 2.0F, 0.4F);
        }

        // lunge-bite (~5s, faster when enraged)
        if (--this.lungeTimer <= 0) {
            // The timer resets whether or not the lunge fires, so a target outside the range waits
            // a full 110 (or 70) counts for the next try.
            this.lungeTimer = enraged ? 70 : 110;
            double dist = m_20270_(target);
            // Only targets strictly between 4 and 19 blocks away trigger the leap; closer ones are
            // left to the melee goal.
            if (dist > 4.0D && dist < 19.0D) {
                Vec3 to = target.m_20182_().m_82546_(m_20182_());
                // Horizontal unit vector toward the target, scaled to 1.4, plus 0.35 upward. It
                // replaces the current velocity instead of adding to it, unlike the chain pull.
                m_20256_(new Vec3(to.f_82479_, 0.0D, to.f_82481_).m_82541_().m_82490_(1.4D).m_82520_(0.0D, 0.35D, 0.0D));
                this.f_19812_ = true;
                triggerAnim("action", "bite");
                m_5496_(SoundEvents.f_12363_, 1.5F, 1.2F);
            }
        }
        // sweep: clear the area around it of whoever lingers too close
        if (--this.sweepTimer <= 0) {
            // The sweep has no range test of its own; it fires on schedule and affects only
            // players inside its box at that moment.
            this.sweepTimer = enraged ? 160 : 240;
            sweep(server);
        }
        // shriek: below 60%, summon more wyrms, capped
        if (health < 0.6F && --this.shriekTimer <= 0) {
            this.shriekTimer = enraged ? 240 : 360;
            shriek(server);
        }
    }

    /** AoE sweep: knockback and damage on every non-creative player within 8 blocks. */
    private void sweep(ServerLevel server) {
        triggerAnim("action", "sweep");
        m_5496_(SoundEvents.f_11743_, 2.0F, 0.4F);
        server.m_8767_(ParticleTypes.f_123797_, m_20185_(), m_20186_() + 1.0D, m_20189_(), 120, 6.0D, 0.5D, 6.0D, 0.2D);
        // The search area is the hitbox grown by 8 in every direction, a box rather than a sphere,
        // so players near its corners are still reached.
        for (Player player : server.m_6443_(Player.class, m_20191_().m_82400_(8.0D),
                p -> p.m_6084_() && !p.m_7500_())) {
            Vec3 away = player.m_20182_().m_82546_(m_20182_());
            Vec3 dir = new Vec3(away.f_82479_, 0.0D, away.f_82481_).m_82541_();
            // The push is directed away from the wyrm on the horizontal plane only: 1.3 per unit
            // of direction sideways and a fixed 0.35 upward.
            player.m_5997_(dir.f_82479_ * 1.3D, 0.35D, dir.f_82481_ * 1.3D);
            player.f_19864_ = true;
            // A flat 7 damage credited to the wyrm as a mob attack, separate from its 15 melee
            // damage.
            player.m_6469_(m_269291_().m_269333_(this), 7.0F);
        }
    }

    /** The shriek: at most two wyrms per shriek, never more than three minions nearby. */
    private void shriek(ServerLevel server) {
        // Counts only tagged Chained Wyrms within 40 blocks of the hitbox; untagged wyrms, or
        // minions that flew farther away, do not count toward the cap.
        int alive = server.m_6443_(ChainedWyrm.class, m_20191_().m_82400_(40.0D),
                w -> w.m_19880_().contains(MINION_TAG)).size();
        triggerAnim("action", "shriek");
        m_5496_(SoundEvents.f_11894_, 1.5F, 1.3F);
        // The animation and sound above still play when the cap is reached; only the summons are
        // skipped.
        if (alive >= 3) return;
        // Spawn count: 0 or 1 alive gives 2, and 2 alive gives min(2, 1) = 1, so the total never
        // passes three.
        for (int i = 0; i < Math.min(2, 3 - alive); i++) {
            ChainedWyrm wyrm = DreamRegistry.CHAINED_WYRM.get().m_20615_(server);
            // A failed creation skips that slot with no retry, so a shriek may add fewer wyrms
            // than planned.
            if (wyrm == null) continue;
            double angle = m_217043_().m_188500_() * Math.PI * 2.0D;
            // A random point on a circle of radius 8 around the wyrm, 14 blocks above it.
            wyrm.m_7678_(m_20185_() + Math.cos(angle) * 8.0D, m_20186_() + 14.0D,
                    m_20189_() + Math.sin(angle) * 8.0D, 0.0F, 0.0F);
            wyrm.m_20049_(MINION_TAG);
            wyrm.m_20049_("shadowslave.shore_mob");
            wyrm.m_20049_("shadowslave.nightmare_boss");
            // Each minion takes the boss's target as it stands at the moment of the shriek.
            wyrm.m_6710_(m_5448_());
            server.m_7967_(wyrm);
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The bite animation is triggered before the hit is resolved, so it also shows on misses.
        triggerAnim("action", "bite");
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity living) {
            // Only a landed hit on a living target applies the slowing effect, for 40 ticks at
            // amplifier 1.
            living.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 40, 1), this);
        }
        return hit;
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean m_6785_(double distance) {
        return false; // a boss does not despawn
    }

    // ---------- geckolib ----------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 5 ticks between walk and idle, depending on whether the model is moving.
        controllers.add(new AnimationController<>(this, "move", 5,
                state -> state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        // Its normal state is STOP, so this layer plays nothing until triggerAnim names one of the
        // three clips below.
        controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("bite", BITE)
                .triggerableAnim("sweep", SWEEP)
                .triggerableAnim("shriek", SHRIEK));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_11890_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_11895_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12359_;
    }

    @Override
    public float m_6100_() {
        return 0.7F;
    }
}
