/*
 * Drives a boss mob on the server each tick: it refreshes a boss bar for nearby players, may leave
 * once a set game time passes, and otherwise either advances a running timed attack or picks a new
 * one from cooldowns and the distance to its target. The current attack and the unveiled flag live
 * in synched entity data, so the client-side animation controllers choose loops from them, while
 * tick counters and cooldowns stay on the server. Its melee hits, breath, aura and summons all add
 * frenzy stacks, and the one-time countdown attack turns those stacks into damage.
 */
package com.talnolix.entity;

import com.talnolix.config.SoulConfig;
import com.talnolix.effect.Frenzy;
import com.talnolix.registry.ModEffects;
import com.talnolix.registry.ModEntities;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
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
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Frenzy Herald world boss.
 *
 * Three attacks:
 *   - frenzy breath: a cone in front of the boss that damages and adds
 *     frenzy to everything inside it.
 *   - shockwave slam: a short windup, then damage plus a shove to grounded
 *     entities close by.
 *   - the Nova Judgment: once, at a third of its health, a charge-up with a
 *     countdown, then every entity bearing frenzy within 32 blocks bursts.
 *
 * It periodically summons starving hounds near its target. At half health it
 * unveils: its timers run twice as fast and it radiates a frenzy aura.
 */
public class FrenzyHeraldBoss extends Monster implements GeoEntity, WorldBossEntity {

    /**
     * Added to every summoned hound; canFrenzy skips entities carrying it and dismissHounds
     * removes only mobs carrying it, so the pack is never hit by the boss's own attacks and is
     * cleared when the boss leaves.
     */
    public static final String MINION_TAG = "shadowslave.frenzied";

    /**
     * Stored as a byte in DATA_ACTION; ACTION_NONE lets the normal AI and attack choice run, and
     * any other value stops navigation until actionTicks runs out.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_STORM = 1;
    public static final int ACTION_SLAM = 2;
    public static final int ACTION_NOVA = 3;

    /**
     * Synced to clients and also written to the save tag, so phase two survives a reload.
     */
    private static final EntityDataAccessor<Boolean> DATA_UNVEILED =
            SynchedEntityData.m_135353_(FrenzyHeraldBoss.class, EntityDataSerializers.f_135035_);
    /**
     * Holds the current ACTION_* value; it is not saved, so a reloaded boss starts with no action
     * running.
     */
    private static final EntityDataAccessor<Byte> DATA_ACTION =
            SynchedEntityData.m_135353_(FrenzyHeraldBoss.class, EntityDataSerializers.f_135027_);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation STORM = RawAnimation.begin().thenLoop("breath");
    private static final RawAnimation SLAM = RawAnimation.begin().thenPlayAndHold("slam_windup");
    private static final RawAnimation NOVA = RawAnimation.begin().thenLoop("judgment");
    private static final RawAnimation BITE = RawAnimation.begin().thenPlay("bite");
    private static final RawAnimation ROAR = RawAnimation.begin().thenPlay("roar");

    /**
     * Durations in ticks counted down by tickAction; at 20 ticks a second the breath lasts 1.5 s,
     * the slam windup 0.75 s and the countdown 4 s.
     */
    private static final int STORM_TICKS = 30;
    private static final int SLAM_WINDUP = 15;
    private static final int NOVA_TICKS = 80;
    /**
     * The summon timer is reset to this value; since it drops by 2 per tick once unveiled, hounds
     * then arrive every 300 ticks instead of every 600.
     */
    private static final int SPREAD_EVERY = 600;
    private static final double BAR_RANGE = 64.0;
    private static final double NOVA_RANGE = 32.0;
    private static final double AURA_RANGE = 10.0;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    private final ServerBossEvent bossBar = new ServerBossEvent(
            Component.m_237115_("entity.shadowslave.frenzy_herald"),
            BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_20);

    /**
     * Ticks left in the current action; kept only on the server and set by setAction.
     */
    private int actionTicks = 0;
    /**
     * Starting timers in ticks: the first breath can come after 100, the first slam after 160 and
     * the first summon after 200, or half of each if already unveiled. None of them are saved.
     */
    private int stormCooldown = 100;
    private int slamCooldown = 160;
    private int spreadTimer = 200;
    /**
     * Limits the countdown attack to one use; it is saved so that reloading a boss already below a
     * third of its health does not start it again.
     */
    private boolean novaDone = false;
    /** gameTime at which it leaves on its own; 0 = stays. */
    private long departAt = 0;

    public FrenzyHeraldBoss(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 300;
        this.m_21530_();
    }

    /**
     * Builds the base attribute set; the 500 health here is replaced whenever scaleForParty runs.
     */
    public static AttributeSupplier.Builder createHeraldAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 500.0)
                .m_22268_(Attributes.f_22281_, 12.0)
                .m_22268_(Attributes.f_22284_, 8.0)
                .m_22268_(Attributes.f_22285_, 4.0)
                .m_22268_(Attributes.f_22279_, 0.30)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22277_, BAR_RANGE);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_UNVEILED, false);
        this.f_19804_.m_135372_(DATA_ACTION, (byte) ACTION_NONE);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0, true) {
            @Override
            public boolean m_8036_() {
                // the animated attacks own their moments
                return getAction() == ACTION_NONE && super.m_8036_();
            }

            // Also checked each tick while the chase runs, so starting a breath or slam ends the
            // melee goal at once instead of letting it keep pathing.
            @Override
            public boolean m_8045_() {
                return getAction() == ACTION_NONE && super.m_8045_();
            }
        });
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));

        // Retaliating against whatever hurt it outranks picking the nearest player, and players
        // are the only type it targets unprovoked.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    /* ---------------- state ---------------- */

    public boolean isUnveiled() {
        return this.f_19804_.m_135370_(DATA_UNVEILED);
    }

    public int getAction() {
        return this.f_19804_.m_135370_(DATA_ACTION);
    }

    /**
     * Writing DATA_ACTION pushes the change to clients, which swaps the looping animation in the
     * "move" controller; actionTicks itself stays server-side.
     */
    private void setAction(int action, int ticks) {
        this.f_19804_.m_135381_(DATA_ACTION, (byte) action);
        this.actionTicks = ticks;
    }

    @Override
    public void setDepartAt(long gameTime) { this.departAt = gameTime; }
    @Override
    public long getDepartAt() { return this.departAt; }

    /**
     * Health is base × (1 + factor × extra players), capped at 1024, and the boss is then healed
     * to the new maximum. With a base of 500, a factor of 0.5 and 3 players: 500 × (1 + 0.5 × 2) =
     * 1000. Zero or one player gives just the base, because max(0, n − 1) is 0.
     */
    @Override
    public void scaleForParty(int nearbyPlayers) {
        double hp = SoulConfig.WORLD_BOSS_HEALTH.get()
                * (1.0 + SoulConfig.WORLD_BOSS_PARTY_HEALTH.get() * Math.max(0, nearbyPlayers - 1));
        this.m_21051_(Attributes.f_22276_).m_22100_(Math.min(1024.0, hp));
        this.m_21153_(this.m_21233_());
    }

    /* ---------------- engine ---------------- */

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // The cast needs this tick to run only on a server level; updateBar runs before any early
        // return, so the bar keeps updating during attacks and phase changes.
        ServerLevel level = (ServerLevel) this.m_9236_();
        updateBar();

        // leave once the departure time has passed and no attack is running
        if (departAt > 0 && level.m_46467_() > departAt && getAction() == ACTION_NONE) {
            depart(level);
            return;
        }

        // The aura runs even while an action is in progress, so phase two keeps adding frenzy
        // during the breath, slam and countdown.
        if (isUnveiled()) {
            aura(level);
        }

        // While an action runs, navigation is stopped every tick, and none of the phase checks,
        // timers or attack choices below are reached.
        if (getAction() != ACTION_NONE) {
            this.m_21573_().m_26573_();
            tickAction(level);
            return;
        }

        // Health as a fraction from 0 to 1. The unveil check comes first and returns, so a hit
        // that takes health from above a half to below a third unveils on one tick and starts the
        // countdown on the next.
        float health = this.m_21223_() / this.m_21233_();
        if (!isUnveiled() && health <= 0.5f) {
            unveil(level);
            return;
        }
        if (!novaDone && health <= 1f / 3f) {
            novaDone = true;
            startNova(level);
            return;
        }

        int rate = isUnveiled() ? 2 : 1; // phase 2: everything ticks faster
        // The timer starts at 200, so the first pack comes after 200 ticks, or after 100 if
        // already unveiled; after that it is reset to SPREAD_EVERY.
        if ((spreadTimer -= rate) <= 0) {
            spreadTimer = SPREAD_EVERY;
            spread(level);
        }
        // Cooldowns fall only while idle and stop at 0, so a ready attack waits there until its
        // range condition holds.
        stormCooldown = Math.max(0, stormCooldown - rate);
        slamCooldown = Math.max(0, slamCooldown - rate);

        LivingEntity target = this.m_5448_();
        if (target == null) return;
        double dist = this.m_20270_(target);
        // The slam is tried first, so when both are ready and the target is under 6 blocks away
        // the slam wins; a visible target under 14 blocks away gets the breath. New cooldowns are
        // 200 to 279 ticks for the slam and 140 to 199 for the breath.
        if (slamCooldown == 0 && dist < 6.0) {
            slamCooldown = 200 + f_19796_.m_188503_(80);
            setAction(ACTION_SLAM, SLAM_WINDUP);
            this.m_5496_(SoundEvents.f_12363_, 2.0F, 0.7F);
        } else if (stormCooldown == 0 && dist < 14.0 && this.m_142582_(target)) {
            stormCooldown = 140 + f_19796_.m_188503_(60);
            setAction(ACTION_STORM, STORM_TICKS);
            this.m_5496_(SoundEvents.f_144243_, 3.0F, 0.4F);
        }
    }

    private void tickAction(ServerLevel level) {
        // Turns toward the target during every action; the breath recomputes its direction from
        // the boss's yaw on each pulse, so it follows this turning.
        LivingEntity target = this.m_5448_();
        if (target != null) {
            this.m_21563_().m_24960_(target, 30.0f, 30.0f);
        }
        switch (getAction()) {
            case ACTION_STORM -> {
                // Over 30 ticks the pulses fall at 30, 25, 20, 15, 10 and 5, six breath hits per
                // use.
                if (actionTicks % 5 == 0) scaleStorm(level);
            }
            case ACTION_SLAM -> {
                // The slam lands on the last windup tick, the 15th call after it starts.
                if (actionTicks == 1) slam(level);
            }
            case ACTION_NOVA -> {
                gatherParticles(level);
                // Starting from 80 the countdown fires at 80, 60, 40 and 20, showing 4, 3, 2 and 1
                // with pitch rising 0.6, 0.7, 0.8, 0.9; the detonation follows on the tick where
                // actionTicks is 1.
                if (actionTicks % 20 == 0) {
                    this.m_5496_(SoundEvents.f_11739_, 3.0F, 0.6F + 0.1F * (4 - actionTicks / 20));
                    // seconds left, shown to nearby players
                    for (ServerPlayer p : nearbyPlayers(level, 40.0)) {
                        p.m_5661_(Component
                                .m_237110_("entity.shadowslave.frenzy_herald.nova_count", actionTicks / 20)
                                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
                    }
                }
                if (actionTicks == 1) nova(level);
            }
            default -> {}
        }
        // The decrement comes after the per-action step, so an action started with n ticks gets n
        // calls with actionTicks from n down to 1 before returning to ACTION_NONE.
        if (--actionTicks <= 0) setAction(ACTION_NONE, 0);
    }

    /** Frenzy breath: a cone in front of the head; everything it hits gains frenzy. */
    private void scaleStorm(ServerLevel level) {
        // The direction is built from yaw alone with pitch 0, so the cone stays horizontal; the
        // mouth point sits 3.5 blocks ahead and 2.8 blocks up.
        Vec3 look = Vec3.m_82498_(0.0F, this.m_6080_());
        Vec3 mouth = this.m_20182_().m_82549_(look.m_82490_(3.5)).m_82520_(0.0, 2.8, 0.0);
        // Twelve particle puffs one block apart, each sinking 0.15 more and spreading wider, to
        // draw the cone.
        for (int i = 1; i <= 12; i++) {
            Vec3 p = mouth.m_82549_(look.m_82490_(i));
            level.m_8767_(ParticleTypes.f_175828_, p.f_82479_, p.f_82480_ - i * 0.15, p.f_82481_,
                    4, 0.15 * i, 0.08 * i, 0.15 * i, 0.02);
        }
        // The 14-block box is only a coarse filter; the distance check below cuts it to a sphere,
        // and entities closer than 0.1 are skipped before the offset is normalized.
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                this.m_20191_().m_82400_(14.0), this::canFrenzy)) {
            Vec3 toE = e.m_20182_().m_82546_(this.m_20182_());
            double d = toE.m_82553_();
            if (d > 14.0 || d < 0.1) continue;
            // A dot product of at least 0.8 with the look vector allows about 37 degrees to either
            // side of straight ahead.
            if (toE.m_82541_().m_82526_(look) < 0.8) continue; // outside the cone
            // Frenzy is added only when the 2 damage actually lands, so a hit that is refused adds
            // no stack.
            if (e.m_6469_(this.m_269291_().m_269333_(this), 2.0F)) {
                Frenzy.addStacks(e, 1, this);
            }
        }
    }

    private void slam(ServerLevel level) {
        level.m_8767_(ParticleTypes.f_123813_, this.m_20185_(), this.m_20186_() + 0.5, this.m_20189_(),
                6, 3.0, 0.3, 3.0, 0.0);
        level.m_8767_(ParticleTypes.f_175828_, this.m_20185_(), this.m_20186_() + 0.5, this.m_20189_(),
                60, 4.0, 0.5, 4.0, 0.2);
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE,
                2.0F, 0.7F);
        // The box reaches 6 blocks sideways and 2 up or down, and only entities on the ground are
        // caught, so one in the air when the slam lands escapes it.
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                this.m_20191_().m_82377_(6.0, 2.0, 6.0),
                en -> canFrenzy(en) && en.m_20096_())) {
            e.m_6469_(this.m_269291_().m_269333_(this), 11.0F);
            // The shove points horizontally away from the boss, scaled to 1.6, with a fixed 0.6
            // upward, and is added to the entity's current motion.
            Vec3 push = e.m_20182_().m_82546_(this.m_20182_()).m_82541_().m_82490_(1.6);
            e.m_5997_(push.f_82479_, 0.6, push.f_82481_);
            e.f_19864_ = true;
        }
    }

    /** Summons starving hounds near the current target. */
    private void spread(ServerLevel level) {
        LivingEntity target = this.m_5448_();
        // Without a target the hounds appear around the boss itself.
        BlockPos around = target != null ? target.m_20183_() : this.m_20183_();
        // Two hounds, or three once unveiled.
        int hounds = 2 + (isUnveiled() ? 1 : 0);
        for (int i = 0; i < hounds; i++) {
            Mob h = ModEntities.STARVING_HOUND.get().m_20615_(level);
            // A failed creation just skips that hound, so fewer may appear.
            if (h == null) continue;
            // nextInt(11) − 5 gives an offset from −5 to +5 blocks on each axis; the height is the
            // top motion-blocking block there, ignoring leaves.
            int x = around.m_123341_() + f_19796_.m_188503_(11) - 5;
            int z = around.m_123343_() + f_19796_.m_188503_(11) - 5;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            h.m_7678_(x + 0.5, y, z + 0.5, f_19796_.m_188501_() * 360f, 0f);
            h.m_6518_(level, level.m_6436_(h.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
            h.m_20049_(MINION_TAG);
            // Both effects last 1200 ticks, one minute, with particles hidden.
            h.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 1200, 0, false, false));
            h.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 1200, 0, false, false));
            if (target != null) h.m_6710_(target);
            level.m_7967_(h);
            level.m_8767_(ParticleTypes.f_175828_, h.m_20185_(), h.m_20186_() + 0.5, h.m_20189_(),
                    20, 0.4, 0.4, 0.4, 0.1);
        }
        // The roar plays even if no hound could be created.
        triggerAnim("action", "roar");
        this.m_5496_(SoundEvents.f_12620_, 2.0F, 0.5F);
    }

    private void unveil(ServerLevel level) {
        // This flag doubles the timer rate and enables the aura on later ticks.
        this.f_19804_.m_135381_(DATA_UNVEILED, true);
        triggerAnim("action", "roar");
        this.m_5496_(SoundEvents.f_11894_, 4.0F, 1.2F);
        level.m_8767_(ParticleTypes.f_175828_, this.m_20185_(), this.m_20186_() + 2.0, this.m_20189_(),
                200, 3.0, 2.0, 3.0, 0.4);
        level.m_8767_(ParticleTypes.f_123747_, this.m_20185_(), this.m_20186_() + 2.0, this.m_20189_(),
                1, 0.0, 0.0, 0.0, 0.0);
        // Only players within 64 blocks who are alive and not spectating receive the message.
        for (ServerPlayer p : nearbyPlayers(level, BAR_RANGE)) {
            p.m_213846_(Component.m_237115_("entity.shadowslave.frenzy_herald.unveiled")
                    .m_130940_(ChatFormatting.GOLD));
        }
    }

    /** Phase-2 presence: particles in a wide radius, light frenzy, every 3s. */
    private void aura(ServerLevel level) {
        // Every 4 ticks one puff appears at a random point up to 10 blocks away and 1 to 4 blocks
        // up.
        if (f_19797_ % 4 == 0) {
            double a = f_19796_.m_188500_() * Math.PI * 2;
            double r = f_19796_.m_188500_() * 10.0;
            level.m_8767_(ParticleTypes.f_175828_,
                    this.m_20185_() + Math.cos(a) * r, this.m_20186_() + 1.0 + f_19796_.m_188500_() * 3.0,
                    this.m_20189_() + Math.sin(a) * r, 2, 0.2, 0.2, 0.2, 0.01);
        }
        // Every 60 ticks, 3 seconds, each valid entity within 10 blocks gains one stack; the
        // distance test cuts the box to a sphere.
        if (f_19797_ % 60 != 0) return;
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                this.m_20191_().m_82400_(AURA_RANGE),
                en -> canFrenzy(en) && en.m_20270_(this) <= AURA_RANGE)) {
            Frenzy.addStacks(e, 1, this);
        }
    }

    /** The Nova Judgment: charge, parade the number, detonate. */
    private void startNova(ServerLevel level) {
        // The boss gives itself an effect lasting the full 80 ticks at amplifier 1, without
        // particles.
        setAction(ACTION_NOVA, NOVA_TICKS);
        this.m_7292_(new MobEffectInstance(MobEffects.f_19606_, NOVA_TICKS, 1, false, false));
        this.m_5496_(SoundEvents.f_12563_, 4.0F, 0.8F);
        for (ServerPlayer p : nearbyPlayers(level, BAR_RANGE)) {
            p.m_213846_(Component.m_237115_("entity.shadowslave.frenzy_herald.nova")
                    .m_130940_(ChatFormatting.GOLD));
        }
    }

    private void nova(ServerLevel level) {
        level.m_8767_(ParticleTypes.f_123812_, this.m_20185_(), this.m_20186_() + 2.0, this.m_20189_(),
                3, 2.0, 1.0, 2.0, 0.0);
        level.m_8767_(ParticleTypes.f_175828_, this.m_20185_(), this.m_20186_() + 2.0, this.m_20189_(),
                400, NOVA_RANGE / 3.0, 3.0, NOVA_RANGE / 3.0, 0.5);
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE,
                4.0F, 0.6F);
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                this.m_20191_().m_82400_(NOVA_RANGE),
                en -> canFrenzy(en) && en.m_20270_(this) <= NOVA_RANGE)) {
            // Entities without stacks are unharmed; damage is 4 plus 4 per stack, so 3 stacks give
            // 16.
            int stacks = Frenzy.stacks(e);
            if (stacks > 0) {
                Frenzy.burst(e, this, 4.0F + 4.0F * stacks);
            }
        }
    }

    private boolean canFrenzy(LivingEntity e) {
        // skips itself, dead entities, its own hounds, and creative or spectator players
        return e != this && e.m_6084_() && !e.m_19880_().contains(MINION_TAG)
                && !(e instanceof Player p && (p.m_7500_() || p.m_5833_()));
    }

    /** Time's up: leave the mess in place, dismiss the pack. */
    private void depart(ServerLevel level) {
        // The departure message goes to every player in the level, not only those near the boss.
        for (ServerPlayer p : level.m_6907_()) {
            p.m_213846_(Component.m_237115_("entity.shadowslave.frenzy_herald.departs")
                    .m_130940_(ChatFormatting.GRAY));
        }
        level.m_8767_(ParticleTypes.f_175828_, this.m_20185_(), this.m_20186_() + 2.0, this.m_20189_(),
                120, 2.0, 2.0, 2.0, 0.1);
        dismissHounds(level);
        bossBar.m_7706_();
        this.m_146870_();
    }

    /** Despawns every tagged hound within 96 blocks. */
    public void dismissHounds(ServerLevel level) {
        // The 96-block reach is a box grown on every side, so its corners reach further than 96
        // blocks.
        for (Mob m : level.m_6443_(Mob.class, this.m_20191_().m_82400_(96.0),
                mob -> mob.m_19880_().contains(MINION_TAG))) {
            level.m_8767_(ParticleTypes.f_175828_, m.m_20185_(), m.m_20186_() + 0.5, m.m_20189_(),
                    10, 0.3, 0.3, 0.3, 0.05);
            m.m_146870_();
        }
    }

    private void gatherParticles(ServerLevel level) {
        // particles drawn in toward the boss while the nova charges
        for (int i = 0; i < 6; i++) {
            double a = f_19796_.m_188500_() * Math.PI * 2;
            double r = 6.0 + f_19796_.m_188500_() * 12.0;
            double x = this.m_20185_() + Math.cos(a) * r;
            double z = this.m_20189_() + Math.sin(a) * r;
            // Velocity toward the boss is 0.06 of the horizontal offset plus a small upward part;
            // with a count of 0 the server sends a single particle using these values as its
            // motion.
            Vec3 to = new Vec3(this.m_20185_() - x, 3.0, this.m_20189_() - z).m_82490_(0.06);
            level.m_8767_(ParticleTypes.f_175828_, x, this.m_20186_() + 1.0, z,
                    0, to.f_82479_, to.f_82480_, to.f_82481_, 1.0);
        }
    }

    private List<ServerPlayer> nearbyPlayers(ServerLevel level, double range) {
        // Squared distance is compared with range squared, so no square root is needed; a range of
        // 64 becomes 4096.
        return level.m_8795_(p -> p.m_6084_() && !p.m_5833_()
                && p.m_20280_(this) <= range * range);
    }

    private void updateBar() {
        // Runs every 10 ticks, half a second.
        if (f_19797_ % 10 != 0) return;
        ServerLevel level = (ServerLevel) this.m_9236_();
        List<ServerPlayer> near = nearbyPlayers(level, BAR_RANGE);
        // copy the set before removing from it
        for (ServerPlayer p : java.util.List.copyOf(bossBar.m_8324_())) {
            // Players who moved out of range, died or started spectating are dropped from the bar
            // here.
            if (!near.contains(p)) bossBar.m_6539_(p);
        }
        for (ServerPlayer p : near) {
            bossBar.m_6543_(p);
        }
        bossBar.m_142711_(this.m_21223_() / this.m_21233_());
        // The bar turns white once unveiled and is yellow before.
        bossBar.m_6451_(isUnveiled() ? BossEvent.BossBarColor.WHITE : BossEvent.BossBarColor.YELLOW);
    }

    /* ---------------- hooks ---------------- */

    @Override
    public boolean m_7327_(Entity target) {
        // The bite animation is triggered before the hit resolves, so it plays even when the hit
        // does not land; a landed hit adds 2 stacks.
        triggerAnim("action", "bite");
        boolean hurt = super.m_7327_(target);
        if (hurt && target instanceof LivingEntity le) {
            Frenzy.addStacks(le, 2, this); // the strongest infector
        }
        return hurt;
    }

    @Override
    public boolean m_7301_(MobEffectInstance effect) {
        // Returns false for the frenzy effect, so the boss never carries frenzy itself; any other
        // effect falls back to the base rule.
        return effect.m_19544_() != ModEffects.FRENZY.get() && super.m_7301_(effect);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        // Removes this player from the bar when this hook fires; the next updateBar pass adds them
        // back if they are still within 64 blocks.
        bossBar.m_6539_(player);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Clears every player from the bar on any removal, including the discard in depart.
        bossBar.m_7706_();
        super.m_142687_(reason);
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public boolean m_6573_(Player player) {
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Only the phase, the countdown use and the departure time are saved; the action, its
        // ticks and the cooldowns restart from their defaults after a reload.
        super.m_7380_(tag);
        tag.m_128379_("Unveiled", isUnveiled());
        tag.m_128379_("NovaDone", novaDone);
        tag.m_128356_("DepartAt", departAt);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Missing keys read as false and 0, so a tag without them gives phase one, an unused
        // countdown and no departure.
        this.f_19804_.m_135381_(DATA_UNVEILED, tag.m_128471_("Unveiled"));
        this.novaDone = tag.m_128471_("NovaDone");
        this.departAt = tag.m_128454_("DepartAt");
        // Puts the custom name, if the boss has one, on the bar after loading.
        if (this.m_8077_()) this.bossBar.m_6456_(this.m_5446_());
    }

    /* ---------------- animation ---------------- */

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 6 ticks between loops; the loop follows DATA_ACTION and falls back to walk
        // or idle when no action runs.
        controllers.add(new AnimationController<>(this, "move", 6, state -> {
            return switch (getAction()) {
                case ACTION_STORM -> state.setAndContinue(STORM);
                case ACTION_SLAM -> state.setAndContinue(SLAM);
                case ACTION_NOVA -> state.setAndContinue(NOVA);
                default -> state.setAndContinue(state.isMoving() ? WALK : IDLE);
            };
        }));
        // Returns STOP, so this controller plays nothing unless triggerAnim fires bite or roar by
        // name.
        controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("bite", BITE)
                .triggerableAnim("roar", ROAR));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    /* ---------------- audio ---------------- */

    @Override
    protected SoundEvent m_7515_() { return SoundEvents.f_11890_; }
    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_11895_; }
    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_11891_; }
    @Override
    protected float m_6121_() { return 3.0F; }
    /**
     * Random pitch from 0.9 up to 1.0.
     */
    @Override
    public float m_6100_() { return 0.9F + f_19796_.m_188501_() * 0.1F; }
}
