/*
 * Defines one hostile, animated mob whose stats and special moves come from a Kind value fixed at
 * construction. On each AI step the server side counts moveIn down while the mob has a target. At
 * zero it picks a move from the kind and, for the boss, from the health phase, then advances the
 * shared step counter so the moves rotate. Moves share strike for lightning damage and triggerAnim
 * for the "special" animation. The boss's call spawns minions tagged CALLED, and that tag both
 * caps later calls and stops those minions dropping loot.
 */
package com.talnolix.sixth;

import com.talnolix.registry.ModEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Sixth's mobs: one AI class scaled by a {@link Kind} table. Each kind has its own
 * special moves on a cadence; the LAST GOD runs a three-phase kit.
 */
public class SixthMob extends Monster implements GeoEntity
{

    /**
     * Per-kind stat table read by attributes() and by the AI; the boss flag also picks loudness,
     * pitch, experience and which mobs mend may heal.
     */
    public enum Kind
    {
        GODSPAWN(120, 14, 6, 0.34, false, 80),
        DIVINE_HUSK(180, 16, 12, 0.27, false, 100),
        // the boss; its health attribute is capped at 1024
        LAST_GOD(2048, 26, 20, 0.28, true, 70);

        /** HP, melee damage, armor, speed, boss flag, move cadence. */
        public final double health;
        public final double damage;
        public final double armor;
        public final double speed;
        public final boolean boss;
        /** AI ticks between special moves. */
        final int moveEvery;

        Kind(double health, double damage, double armor, double speed, boolean boss,
             int moveEvery)
        {
            this.health = health;
            this.damage = damage;
            this.armor = armor;
            this.speed = speed;
            this.boss = boss;
            this.moveEvery = moveEvery;
        }

        /** Base attributes for this kind; health is capped at 1024. */
        public AttributeSupplier.Builder attributes()
        {
            // The boss's table health of 2048 becomes a 1024 maximum here, so phase() divides by
            // 1024 for it; the boss flag also gives 1.0 against 0.5 and 64 against 40 for the last
            // two attributes.
            return Monster.m_33035_()
                    .m_22268_(Attributes.f_22276_, Math.min(1024.0, this.health))
                    .m_22268_(Attributes.f_22281_, this.damage)
                    .m_22268_(Attributes.f_22284_, this.armor)
                    .m_22268_(Attributes.f_22279_, this.speed)
                    .m_22268_(Attributes.f_22278_, this.boss ? 1.0 : 0.5)
                    .m_22268_(Attributes.f_22277_, this.boss ? 64 : 40);
        }
    }

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("death");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack");
    private static final RawAnimation SPECIAL = RawAnimation.begin().thenPlay("special");

    /**
     * Gold dust shared by strike, mend and slam; package-visible.
     */
    static final DustParticleOptions GOLD =
            new DustParticleOptions(new Vector3f(1.0f, 0.85f, 0.35f), 1.6f);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final Kind kind;
    /**
     * Calls left before the next special move; starting at 60 delays the first move, and each move
     * resets it from the cadence, or to 20 when a move is skipped.
     */
    private int moveIn = 60;
    /**
     * Rotation counter for the multi-move kinds, advanced once per move attempt; GODSPAWN never
     * reads it.
     */
    private int step = 0;

    /**
     * The kind is fixed per instance; every stat and move branch below reads it.
     */
    public SixthMob(EntityType<? extends Monster> type, Level level, Kind kind)
    {
        super(type, level);
        this.kind = kind;
        // experience reward
        this.f_21364_ = kind.boss ? 500 : 40;
    }

    public Kind kind()
    {
        return this.kind;
    }

    /** Health phases: 1 above two thirds, 2 above one third, 3 below. */
    public int phase()
    {
        // Example: 700 of 1024 health gives about 0.68, phase 1; 400 gives about 0.39, phase 2;
        // exactly two thirds already counts as phase 2.
        float p = this.m_21223_() / this.m_21233_();
        return p > 0.6666667f ? 1 : p > 0.33333334f ? 2 : 3;
    }

    @Override
    protected void m_8099_()
    {
        // Lower priority numbers win, so floating comes before melee, and melee before strolling
        // and looking around.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.15, true));
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        // Retaliating against an attacker outranks picking the nearest player.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /** These mobs take no fall damage. */
    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source)
    {
        return false;
    }

    /** Godspawn hits set the target on fire; the LAST GOD adds an effect in phase 3. */
    @Override
    public boolean m_7327_(Entity target)
    {
        // The attack animation and the extra effects follow only a hit that the base attack
        // reports as landed.
        boolean hit = super.m_7327_(target);
        if (hit)
        {
            this.triggerAnim("action", "attack");
            if (target instanceof LivingEntity living)
            {
                if (this.kind == Kind.GODSPAWN)
                {
                    living.m_20254_(4);
                }
                if (this.kind == Kind.LAST_GOD && this.phase() == 3)
                {
                    // Lasts 60 ticks at amplifier 1, with this mob given as the source.
                    living.m_147207_(new MobEffectInstance(MobEffects.f_19615_, 60, 1), this);
                }
            }
        }
        return hit;
    }

    @Override
    protected void m_8024_()
    {
        super.m_8024_();
        // Moves spawn entities, particles and sounds, so everything below runs only on the server
        // level.
        if (!(this.m_9236_() instanceof ServerLevel level))
        {
            return;
        }
        // A phase-three boss shows a particle burst above its head on every tenth value of
        // f_19797_.
        if (this.kind == Kind.LAST_GOD && this.phase() == 3 && this.f_19797_ % 10 == 0)
        {
            level.m_8767_(ParticleTypes.f_123744_, this.m_20185_(), this.m_20186_() + 3.0, this.m_20189_(), 12, 1.5, 2.0, 1.5, 0.02);
        }
        LivingEntity target = this.m_5448_();
        // With no target the method returns before the decrement, so the countdown pauses while
        // the mob is idle.
        if (target == null || --this.moveIn > 0)
        {
            return;
        }
        // The boss speeds up as it loses health: 70 calls in phase 1, 55 in phase 2, 40 in phase
        // 3; other kinds keep their fixed cadence.
        this.moveIn = this.kind == Kind.LAST_GOD ? this.kind.moveEvery - 15 * (this.phase() - 1) : this.kind.moveEvery;

        switch (this.kind)
        {
            case GODSPAWN -> this.lunge(level, target);
            case DIVINE_HUSK -> {
                // alternate judgment and mend
                if ((this.step++ % 2) == 0)
                {
                    // Even step values strike at 0.8 power, 16 × 0.8 = 12.8 damage; odd ones mend.
                    this.judgment(level, target, 0.8f);
                }
                else
                {
                    this.mend(level);
                }
            }
            case LAST_GOD -> {
                int phase = this.phase();
                // Phase 1 cycles slam and judgment, phase 2 adds call and judgmentAll, and phase 3
                // adds darkness as a fourth slot, so the default arm is reached only in phase 3.
                switch (this.step++ % (1 + phase)) // later phases rotate through more moves
                {
                    // The slam radius grows with phase: 11, 13, then 15.
                    case 0 -> this.slam(level, 9 + 2 * phase);
                    case 1 -> {
                        if (phase >= 2)
                        {
                            this.call(level, target);
                        }
                        else
                        {
                            // In phase 1 this is a full-power strike for 26 damage.
                            this.judgment(level, target, 1.0f);
                        }
                    }
                    // Reached only in phases 2 and 3; each player takes 26 × 0.6 = 15.6.
                    case 2 -> this.judgmentAll(level);
                    default -> this.darkness(level);
                }
            }
        }
    }

    // ====================================================================
    // The three kits
    // ====================================================================

    /** Godspawn: a closing lunge. */
    private void lunge(ServerLevel level, LivingEntity target)
    {
        double distance = this.m_20280_(target);
        // Out-of-band distances skip the lunge and retry after 20 calls, overriding the cadence
        // just set by the caller.
        if (distance < 9 || distance > 256)
        {
            this.moveIn = 20;
            return;
        }
        this.triggerAnim("action", "special");
        // The direction is normalized with its vertical part included, so against a target far
        // above or below, the horizontal speed falls below 1.5.
        Vec3 toward = target.m_20182_().m_82546_(this.m_20182_()).m_82541_();
        this.m_20334_(toward.f_82479_ * 1.5, 0.5, toward.f_82481_ * 1.5);
        this.f_19864_ = true;
        level.m_8767_(ParticleTypes.f_123744_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 20, 0.4, 0.4, 0.4, 0.05);
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_11705_, SoundSource.HOSTILE, 1.2f, 0.6f);
    }

    /** The lightning judgment on a visible target within range. */
    private void judgment(ServerLevel level, LivingEntity target, float power)
    {
        // A target too far or out of sight skips the strike and retries after 20 calls; step has
        // already advanced, so a husk mends next instead of retrying.
        if (this.m_20280_(target) > 900 || !this.m_142582_(target))
        {
            this.moveIn = 20;
            return;
        }
        this.triggerAnim("action", "special");
        this.strike(level, target, (float) this.kind.damage * power);
    }

    /** The actual strike: a visual-only lightning bolt plus our own damage. */
    private void strike(ServerLevel level, LivingEntity target, float damage)
    {
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        // A null bolt only skips the visual; the particles and damage still apply.
        if (bolt != null)
        {
            bolt.m_6027_(target.m_20185_(), target.m_20186_(), target.m_20189_());
            bolt.m_20874_(true);
            level.m_7967_(bolt);
        }
        for (int i = 0; i < 12; i++)
        {
            // Twelve bursts stacked 0.6 apart form a column from the target's feet up to 6.6
            // blocks.
            level.m_8767_(GOLD, target.m_20185_(), target.m_20186_() + i * 0.6, target.m_20189_(), 2, 0.1, 0.2, 0.1, 0.0);
        }
        // The damage source is built with this mob as both arguments; the amount is already scaled
        // by the caller.
        target.m_6469_(this.m_269291_().m_269104_(this, this), damage);
    }

    /** LAST GOD, phase 2+: strikes every player within 32 blocks. */
    private void judgmentAll(ServerLevel level)
    {
        this.triggerAnim("action", "special");
        // The box is grown by 32 around the mob's bounding box; players failing either check in
        // the filter are skipped, as in slam and darkness.
        for (ServerPlayer player : level.m_6443_(ServerPlayer.class, this.m_20191_().m_82400_(32.0),
                p -> !p.m_5833_() && !p.m_7500_()))
        {
            this.strike(level, player, (float) this.kind.damage * 0.6f);
        }
    }

    /** DIVINE HUSK: heals nearby non-boss kin. */
    private void mend(ServerLevel level)
    {
        this.triggerAnim("action", "special");
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_11739_, SoundSource.HOSTILE, 1.0f, 1.4f);
        // The box contains the caster, so a non-boss caster also heals itself; called minions and
        // both non-boss kinds qualify, and the boss never does.
        for (SixthMob nearby : level.m_6443_(SixthMob.class, this.m_20191_().m_82400_(16.0),
                m -> !m.kind.boss))
        {
            // Each qualifying mob gets 30 health.
            nearby.m_5634_(30);
            level.m_8767_(GOLD, nearby.m_20185_(), nearby.m_20186_() + 1.0, nearby.m_20189_(), 10, 0.3, 0.5, 0.3, 0.0);
        }
    }

    /** LAST GOD: the shockwave slam — hits and knocks back players within the radius. */
    private void slam(ServerLevel level, int radius)
    {
        this.triggerAnim("action", "special");
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_11668_, SoundSource.HOSTILE, 3.0f, 0.4f);
        level.m_8767_(GOLD, this.m_20185_(), this.m_20186_() + 0.5, this.m_20189_(), 120, radius / 2.0, 0.3, radius / 2.0, 0.1);
        // Each player in range takes 26 × 0.8 = 20.8 and is thrown outward.
        for (Player player : level.m_6443_(Player.class, this.m_20191_().m_82400_(radius), p -> !p.m_5833_() && !p.m_7500_()))
        {
            player.m_6469_(this.m_269291_().m_269333_(this), (float) this.kind.damage * 0.8f);
            // Flattened to the horizontal plane so the knockback points away from the mob, with
            // only the fixed 0.7 lift added.
            Vec3 push = player.m_20182_().m_82546_(this.m_20182_()).m_82542_(1, 0, 1); // y = 0
            // A player almost on the mob's centre has no usable direction, so a fixed +x push
            // avoids normalizing a near-zero vector.
            push = push.m_82556_() < 1e-2 ? new Vec3(1, 0, 0) : push.m_82541_();
            player.m_5997_(push.f_82479_ * 1.5, 0.7, push.f_82481_ * 1.5);
            player.f_19864_ = true;
        }
    }

    /** LAST GOD, phase 2+: calls up to three kin, keeping at most six called ones nearby. */
    private void call(ServerLevel level, LivingEntity target)
    {
        this.triggerAnim("action", "special");
        // Counts living called kin near the boss, whichever boss called them.
        int kin = level.m_6443_(SixthMob.class, this.m_20191_().m_82400_(32.0),
                m -> m.m_19880_().contains(CALLED) && m.m_6084_()).size();
        // Tops up by at most three and never past six: 0 existing gives 3, 4 gives 2, and 6 or
        // more gives zero or less, so the loop does not run.
        int summon = Math.min(6, kin + 3) - kin;
        for (int i = 0; i < summon; i++)
        {
            // Each minion is a coin toss between the two non-boss kinds.
            SixthMob minion = (this.f_19796_.m_188499_()
                    ? ModEntities.GODSPAWN
                    : ModEntities.DIVINE_HUSK).get().m_20615_(level);
            if (minion == null)
            {
                // A failed creation still uses up one of the summon slots, so fewer minions than
                // computed may appear.
                continue;
            }
            // Spawned at the boss's own block height with random x and z offsets, without a ground
            // check.
            BlockPos spot = this.m_20183_().m_7918_(this.f_19796_.m_188503_(13) - 6, 0, this.f_19796_.m_188503_(13) - 6);
            minion.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0, 0);
            // The CALLED tag makes the minion count in later calls and suppresses its drops.
            minion.m_20049_(CALLED);
            minion.m_20049_("shadowslave_sixth_mob");
            // The boss's target is handed over before the minion enters the level.
            minion.m_6710_(target);
            level.m_7967_(minion);
        }
    }

    /**
     * Shared tag string read by call and m_6125_.
     */
    public static final String CALLED = "shadowslave.sixth_called";

    /** LAST GOD, phase 3: darkness and slowness on every player within 32 blocks. */
    private void darkness(ServerLevel level)
    {
        this.triggerAnim("action", "special");
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_215771_, SoundSource.HOSTILE, 2.0f, 0.5f);
        for (ServerPlayer player : level.m_6443_(ServerPlayer.class, this.m_20191_().m_82400_(32.0),
                p -> !p.m_5833_() && !p.m_7500_()))
        {
            // Two effects at 120 and 80 ticks, the second at amplifier 1.
            player.m_147207_(new MobEffectInstance(MobEffects.f_216964_, 120, 0), this);
            player.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 80, 1), this);
        }
    }

    // called kin drop nothing
    @Override
    protected boolean m_6125_()
    {
        // The tag check comes first, so called kin return false without consulting the base rule.
        return !this.m_19880_().contains(CALLED) && super.m_6125_();
    }

    @Nullable
    @Override
    protected SoundEvent m_7515_()
    {
        // GODSPAWN has its own sound; the other two kinds share the second one.
        return this.kind == Kind.GODSPAWN ? SoundEvents.f_11701_ : SoundEvents.f_11861_;
    }

    @Override
    protected float m_6121_()
    {
        // Boss sounds play at three times the volume.
        return this.kind.boss ? 3.0f : 1.0f;
    }

    // the boss speaks at a lower pitch
    @Override
    public float m_6100_()
    {
        return this.kind.boss ? 0.4f : super.m_6100_();
    }

    // ====================================================================
    // Animation
    // ====================================================================

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers)
    {
        // Looping body controller with a 5-tick blend: a dying mob holds the death pose, otherwise
        // it walks while moving and idles at rest.
        controllers.add(new AnimationController<>(this, "move", 5, state ->
        {
            if (this.m_21224_())
            {
                return state.setAndContinue(DEATH);
            }
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
        // This controller returns STOP on its own, so it plays only when triggerAnim fires
        // "attack" or "special"; those names must match the calls above.
        controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("attack", ATTACK)
                .triggerableAnim("special", SPECIAL));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache()
    {
        return this.cache;
    }

    /** Living Sixth mobs within r blocks horizontally and 40 vertically of a position. */
    static List<SixthMob> near(ServerLevel level, BlockPos at, int r)
    {
        // The box is the block's unit box grown by r on x and z and 40 on y; mobs failing m_6084_
        // are filtered out, the same check call uses for living kin.
        return level.m_6443_(SixthMob.class, new AABB(at).m_82377_(r, 40, r), Entity::m_6084_);
    }

}
