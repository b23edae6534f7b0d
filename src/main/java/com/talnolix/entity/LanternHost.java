/*
 * A world-boss monster that runs one timed action at a time, chosen from six cooldowns, and syncs
 * its current action as a byte so the animation controllers can read it. On each AI step m_8024_
 * refreshes the boss bar. It then either advances the running action through tickAction, or counts
 * down the cooldowns and starts the first ready action in a fixed priority order. Dread values
 * from LanternHostCycle scale the damage it deals, the damage it takes and how much the feast
 * heals it. The glimpse flag turns the same entity into a harmless sighting that tickGlimpse
 * handles instead, and damagers collects the players credited with hurting it.
 */
package com.talnolix.entity;

import com.talnolix.aspect.Allies;
import com.talnolix.worldboss.LanternHostCycle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Lantern Host, a world boss. It glares, lifts and slams, fires a slowly
 * turning beam, feeds on the dread of nearby players and blinks behind its
 * target.
 *
 * <p>{@link #isGlimpse() A glimpse} never attacks, cannot be hurt, is sent
 * only to its prey (and the Bearer), and vanishes once looked at.
 */
public class LanternHost extends Monster implements GeoEntity, WorldBossEntity {

    /**
     * Action codes stored in DATA_ACTION. Zero means the body is free: only then do cooldowns
     * count down and the melee goal run. registerControllers maps each code to an animation.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_GAZE = 1;
    public static final int ACTION_FLOAT = 2;
    public static final int ACTION_BEAM = 3;
    public static final int ACTION_FEAST = 4;
    public static final int ACTION_SHAPE = 5;
    public static final int ACTION_VANISH = 6;

    /**
     * Holds the current action as a synced byte, so getAction reads the same value for the
     * animation controllers as it does on the server.
     */
    private static final EntityDataAccessor<Byte> DATA_ACTION =
            SynchedEntityData.m_135353_(LanternHost.class, EntityDataSerializers.f_135027_);
    /**
     * Glimpse flag, also synced. Most overrides below check it before doing anything.
     */
    private static final EntityDataAccessor<Boolean> DATA_GLIMPSE =
            SynchedEntityData.m_135353_(LanternHost.class, EntityDataSerializers.f_135035_);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation DRIFT = RawAnimation.begin().thenLoop("drift");
    private static final RawAnimation OPEN_MAW = RawAnimation.begin().thenPlayAndHold("open_maw");
    private static final RawAnimation GAZE = RawAnimation.begin().thenPlayAndHold("gaze");
    private static final RawAnimation STRIKE = RawAnimation.begin().thenPlay("strike");
    private static final RawAnimation VANISH = RawAnimation.begin().thenPlayAndHold("vanish");

    /**
     * Orange dust at scale 1.4, used for the glimpse fade, beam charging, line trails, the blink
     * and departure.
     */
    private static final DustParticleOptions GLOW =
            new DustParticleOptions(new Vector3f(1.0f, 0.55f, 0.12f), 1.4f);

    /**
     * The bar reaches players within 64 blocks, spectators excluded. say() messages reach only
     * players within 48 blocks who pass both creative and spectator filters.
     */
    private static final double BAR_RANGE = 64.0;
    private static final double FIGHT_RANGE = 48.0;
    /** How long a glimpse walks before it fades whether or not it was seen. */
    private static final int GLIMPSE_TICKS = 160;

    // --- action timings ---
    private static final int GAZE_TICKS = 20;
    /**
     * Each is the starting actionTicks. tickAction runs before it decrements, so an effect keyed
     * to actionTicks == 1 lands on the final tick. For example, the slam comes on the 60th tick of
     * a float.
     */
    private static final int FLOAT_TICKS = 60;
    private static final int BEAM_TICKS = 160;
    private static final int FEAST_TICKS = 60;
    private static final int SHAPE_TICKS = 20;
    private static final int VANISH_TICKS = 20;

    // --- action tuning ---
    private static final double GAZE_RANGE = 28.0;
    /**
     * Lift reaches 12 blocks, but slam searches 18, so lifted targets that drift outward are still
     * brought down.
     */
    private static final double FLOAT_RADIUS = 12.0;
    private static final double BEAM_RANGE = 30.0;
    private static final double BEAM_WIDTH = 1.5;
    private static final double FEAST_RADIUS = 32.0;
    private static final float GAZE_DAMAGE = 5f;
    private static final float SLAM_DAMAGE = 8f;
    /**
     * Base damage before strike applies the dread multiplier.
     */
    private static final float BEAM_DAMAGE = 18f;
    /**
     * Feast takes up to 15 dread per player and heals 2 per point taken. A player at 40 dread
     * drops to 25 and heals the host by 30.
     */
    private static final int FEAST_DRAIN = 15;
    private static final float FEAST_HEAL_PER_DREAD = 2.0f;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Players are added and removed every 10 ticks in updateBar, and all are cleared in m_142687_.
     */
    private final ServerBossEvent bossBar = new ServerBossEvent(
            Component.m_237115_("entity.shadowslave.lantern_host")
                    .m_130940_(ChatFormatting.GOLD),
            BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_20);
    /**
     * UUIDs of players whose own hits, or whose allies' hits, actually landed. damagers() exposes
     * this live set.
     */
    private final Set<UUID> damagers = new HashSet<>();

    /**
     * Starting values stagger the first use of each action. They count down on every free AI step,
     * even with no target.
     */
    private int actionTicks = 0;
    private int gazeCooldown = 80;
    private int floatCooldown = 200;
    private int beamCooldown = 320;
    private int feastCooldown = 300;
    private int shapeCooldown = 160;
    private int vanishCooldown = 200;
    /**
     * Starts as the zero vector. It is set toward the target when a beam begins, then turned a
     * little each beam tick.
     */
    private Vec3 beamDir = Vec3.f_82478_;

    /** Time at which this thing is told to leave. */
    private long departAt = 0;

    /** For a glimpse: the player it appears to. */
    private UUID glimpseOf;

    public LanternHost(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 500;
        // never despawns
        this.m_21530_();
    }

    // ------------------------------------------------------------------ stats

    public static AttributeSupplier.Builder createAttributes() {
        // The f_22276_ base of 400 matches the one-player value in scaleFor, which retunes this
        // attribute. f_22281_ (12) is what m_7327_ multiplies by dread for its extra bite.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 400.0)
                .m_22268_(Attributes.f_22281_, 12.0)
                .m_22268_(Attributes.f_22284_, 8.0)
                .m_22268_(Attributes.f_22285_, 4.0)
                .m_22268_(Attributes.f_22279_, 0.28)
                .m_22268_(Attributes.f_22277_, 64.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Both synced fields start at their defaults: no action, not a glimpse.
        this.f_19804_.m_135372_(DATA_ACTION, (byte) ACTION_NONE);
        this.f_19804_.m_135372_(DATA_GLIMPSE, false);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // The melee goal neither starts nor continues while any action runs, so chasing only
        // happens between actions.
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0, true) {
            @Override
            public boolean m_8036_() {
                return getAction() == ACTION_NONE && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return getAction() == ACTION_NONE && super.m_8045_();
            }
        });
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 32.0f));
        // Targets whoever hurt it first, then the nearest player.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    // ------------------------------------------------------------------
    // Glimpses
    // ------------------------------------------------------------------

    public boolean isGlimpse() {
        return this.f_19804_.m_135370_(DATA_GLIMPSE);
    }

    /** Turn this into a harmless sighting sent to {@code of}. */
    public void becomeGlimpse(ServerPlayer of) {
        // A glimpse is pinned to ACTION_GAZE. Because m_8024_ returns early for glimpses, that
        // action is never advanced or reset, and the gaze animation holds for the glimpse's whole
        // life.
        this.f_19804_.m_135381_(DATA_GLIMPSE, true);
        this.f_19804_.m_135381_(DATA_ACTION, (byte) ACTION_GAZE);
        this.glimpseOf = of.m_20148_();
        this.m_21557_(true);
        this.m_20331_(true);
        this.m_20225_(true);
    }

    @Override
    public boolean m_6459_(ServerPlayer player) {
        // For a glimpse, only the player in glimpseOf, or one LanternHostCycle.isBearer accepts,
        // gets true. Everyone else gets false.
        if (!isGlimpse()) return super.m_6459_(player);
        // Only its prey sees it — and the Bearer.
        return player.m_20148_().equals(glimpseOf) || LanternHostCycle.isBearer(player);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Glimpse logic runs only off the client side, which the ServerLevel cast relies on.
        if (!this.m_9236_().f_46443_ && isGlimpse()) {
            tickGlimpse((ServerLevel) this.m_9236_());
        }
    }

    private void tickGlimpse(ServerLevel level) {
        // The glimpse is removed when its prey is offline, the prey is in another level, f_19797_
        // reaches 160, or the prey looks at it. When the prey is present, a 30-particle burst is
        // sent to that player alone. A prey who never looks still sees it fade at tick 160.
        ServerPlayer of = glimpseOf == null ? null
                : level.m_7654_().m_6846_().m_11259_(glimpseOf);
        // The raycast in lookedAt only runs when the prey shares this level.
        boolean lookedAt = of != null && of.m_9236_() == level && lookedAt(of);
        if (of == null || of.m_9236_() != level || f_19797_ >= GLIMPSE_TICKS || lookedAt) {
            if (of != null && of.m_9236_() == level) {
                level.m_8624_(of, GLOW, true, this.m_20185_(), this.m_20186_() + 1.6,
                        this.m_20189_(), 30, 0.3, 0.9, 0.3, 0.0);
            }
            this.m_146870_();
        }
    }

    private boolean lookedAt(ServerPlayer p) {
        Vec3 eye = p.m_146892_();
        // Aims at 60% of the host's height. Closer than 1 block counts as not looked at. A dot
        // product of at least 0.97 means the view is within about 14 degrees. Finally the ray from
        // the eye to that point must reach it without hitting any block collider.
        Vec3 to = this.m_20182_().m_82520_(0, this.m_20206_() * 0.6, 0).m_82546_(eye);
        if (to.m_82556_() < 1.0) return false;
        if (to.m_82541_().m_82526_(p.m_20252_(1.0f)) < 0.97) return false;
        return this.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(to),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p))
                .m_6662_() == HitResult.Type.MISS;
    }

    // ------------------------------------------------------------------
    // Party scaling
    // ------------------------------------------------------------------

    /**
     * Retune health for the size of the party and its average dread.
     */
    public void scaleFor(int players, float averageDread) {
        // One player gives 400 base, and each extra player adds 150. Dread multiplies this by 1 +
        // dread/200. Three players at 50 dread: 700 × 1.25 = 875. Four players at 100 dread: 850 ×
        // 1.5 = 1275, capped to 1024. A count of 0 is treated like 1.
        double baseHealth = 400.0 + 150.0 * Math.max(0, players - 1);
        double bonus = 1.0 + averageDread / 200.0; // each 100 dread adds half again
        AttributeInstance hp = this.m_21051_(Attributes.f_22276_);
        hp.m_22100_(Math.min(1024.0, baseHealth * bonus));
        // Health is refilled to the new maximum, so scaling mid-fight restores it fully.
        this.m_21153_(this.m_21233_());
    }

    @Override
    public void scaleForParty(int players) {
        // Party scaling through the interface ignores dread.
        scaleFor(players, 0f);
    }

    @Override
    public void setDepartAt(long tick) {
        this.departAt = tick;
    }

    @Override
    public long getDepartAt() {
        return departAt;
    }

    public Set<UUID> damagers() {
        // Returns the live set, so callers see later additions and any changes they make affect
        // it.
        return damagers;
    }

    // ------------------------------------------------------------------
    // Actions
    // ------------------------------------------------------------------

    public int getAction() {
        return this.f_19804_.m_135370_(DATA_ACTION);
    }

    private void setAction(int action, int ticks) {
        // Writes the synced code and the local tick count together. Pass ACTION_NONE with 0 to end
        // an action.
        this.f_19804_.m_135381_(DATA_ACTION, (byte) action);
        this.actionTicks = ticks;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // A glimpse skips the whole AI: no bar, no particles, no actions.
        if (isGlimpse()) return;
        ServerLevel level = (ServerLevel) this.m_9236_();

        updateBar(level);
        // Ambient particles every 4th tick.
        if (this.f_19797_ % 4 == 0) {
            level.m_8767_(ParticleTypes.f_175827_, this.m_20185_(), this.m_20186_() + 2.2,
                    this.m_20189_(), 2, 0.3, 0.4, 0.3, 0.01);
        }

        // --- an action in progress owns the body ---
        if (getAction() != ACTION_NONE) {
            // Returning here freezes every cooldown while an action runs. A 60-tick float
            // therefore adds 60 AI steps before any other cooldown is ready.
            this.m_21573_().m_26573_();
            tickAction(level);
            return;
        }

        // --- cooldowns ---
        if (gazeCooldown > 0) gazeCooldown--;
        // Cooldowns drop before the target check, so they run out even while the host has no
        // target.
        if (floatCooldown > 0) floatCooldown--;
        if (beamCooldown > 0) beamCooldown--;
        if (feastCooldown > 0) feastCooldown--;
        if (shapeCooldown > 0) shapeCooldown--;
        if (vanishCooldown > 0) vanishCooldown--;

        LivingEntity target = this.m_5448_();
        // With no living target nothing new starts. The melee goal handles the gap.
        if (target == null || !target.m_6084_()) return;

        // Used by the blink test (over 14) and the gaze range (28 or less).
        double dist = this.m_20270_(target);

        // Blink when the target is far, and sometimes for no reason.
        if (vanishCooldown == 0 && (dist > 14 || f_19796_.m_188503_(4) == 0)) {
            // Priority is vanish, feast, beam, float, shape, gaze, and each branch returns, so at
            // most one action starts per step. Once ready, the blink fires if the target is over
            // 14 blocks away, or otherwise on a 1-in-4 roll each step. Its next cooldown is 240
            // plus a random term below 80.
            vanishCooldown = 240 + f_19796_.m_188503_(80);
            setAction(ACTION_VANISH, VANISH_TICKS);
            level.m_5594_(null, m_20183_(), SoundEvents.f_215750_, SoundSource.HOSTILE,
                    1.2f, 0.5f);
            return;
        }
        // Feast once there is enough dread nearby to eat.
        if (feastCooldown == 0 && fedOn(level) >= 20f) {
            // Starts only when the summed dread of qualifying players within 32 blocks reaches 20.
            // Two players at 12 and 9 dread (21) qualify; 19 total does not. The target's distance
            // is not checked.
            feastCooldown = 400;
            setAction(ACTION_FEAST, FEAST_TICKS);
            level.m_5594_(null, m_20183_(), SoundEvents.f_12404_, SoundSource.HOSTILE,
                    3.0f, 0.5f);
            say(level, "worldboss.shadowslave.lantern_host.feast");
            return;
        }
        if (beamCooldown == 0 && this.m_142582_(target)) {
            beamCooldown = 520;
            // The starting direction runs from eye to target eye, normalized. tickBeam then steers
            // it.
            beamDir = target.m_146892_().m_82546_(this.m_146892_()).m_82541_();
            setAction(ACTION_BEAM, BEAM_TICKS);
            level.m_5594_(null, m_20183_(), SoundEvents.f_215772_, SoundSource.HOSTILE,
                    3.0f, 0.5f);
            say(level, "worldboss.shadowslave.lantern_host.beam");
            return;
        }
        if (floatCooldown == 0) {
            floatCooldown = 320;
            setAction(ACTION_FLOAT, FLOAT_TICKS);
            // Lift is applied at once. The matching slam comes on the last of the 60 float ticks.
            lift(level);
            return;
        }
        if (shapeCooldown == 0) {
            shapeCooldown = 400;
            setAction(ACTION_SHAPE, SHAPE_TICKS);
            // Hands the target to LanternHostCycle.shapeOfFear with a count of 3, 4 or 5.
            LanternHostCycle.shapeOfFear(level, target, 3 + f_19796_.m_188503_(3));
            level.m_5594_(null, m_20183_(), SoundEvents.f_11868_,
                    SoundSource.HOSTILE, 2.0f, 0.5f);
            return;
        }
        // Gaze is the lowest priority and needs the target within 28 blocks.
        if (gazeCooldown == 0 && dist <= GAZE_RANGE && this.m_142582_(target)) {
            gazeCooldown = 140;
            setAction(ACTION_GAZE, GAZE_TICKS);
            return;
        }
        // otherwise it closes, and the melee goal pays
    }

    private void tickAction(ServerLevel level) {
        LivingEntity target = this.m_5448_();
        // Each action tick the head turns toward the target, except during the beam, whose facing
        // tickBeam sets from beamDir.
        if (target != null && getAction() != ACTION_BEAM) {
            this.m_21563_().m_24960_(target, 30f, 30f);
        }

        switch (getAction()) {
            case ACTION_GAZE -> {
                // The target is checked again because it may have died during the 20 gaze ticks.
                if (actionTicks == 1 && target != null && target.m_6084_()) {
                    gaze(level, target);
                }
            }
            case ACTION_FLOAT -> {
                if (actionTicks == 1) slam(level);
            }
            case ACTION_BEAM -> tickBeam(level, target);
            case ACTION_FEAST -> {
                if (actionTicks == 1) feast(level);
            }
            case ACTION_VANISH -> {
                if (actionTicks == 1 && target != null && target.m_6084_()) {
                    stepBehind(level, target);
                }
            }
            default -> { }
        }

        // The decrement comes after the switch, so the tick with actionTicks == 1 runs its effect
        // before the action resets to none.
        if (--actionTicks <= 0) {
            setAction(ACTION_NONE, 0);
        }
    }

    /**
     * Hits through the invulnerability window; players take more the more
     * dread they carry.
     */
    private void strike(LivingEntity target, float amount) {
        target.f_19802_ = 0;
        // Only players are scaled, by 1 + dread/100. At 50 dread a gaze deals 5 × 1.5 = 7.5; at
        // 100 dread the beam deals 36. Other entities take the base amount.
        float mult = target instanceof ServerPlayer sp ? 1.0f + LanternHostCycle.dread(sp) / 100f : 1.0f;
        target.m_6469_(this.m_269291_().m_269104_(this, this), amount * mult);
    }

    private void gaze(ServerLevel level, LivingEntity target) {
        // Draws a glow line to the target. Both effects last 40 ticks, the second at amplifier 6.
        // Players also gain fear through LanternHostCycle.
        line(level, this.m_146892_(), target.m_146892_());
        target.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 40, 0));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 6));
        strike(target, GAZE_DAMAGE);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_276532_,
                SoundSource.HOSTILE, 2.0f, 0.5f);
        if (target instanceof ServerPlayer sp) LanternHostCycle.addFearFromBoss(sp);
    }

    private List<LivingEntity> around(ServerLevel level, double r) {
        // The search area is a box inflated by r, so its corners reach further than r. lift
        // re-checks the true distance, while slam and the beam do not.
        return level.m_6443_(LivingEntity.class, this.m_20191_().m_82400_(r), this::fair);
    }

    /** Players in survival and players' allies; never another host. */
    private boolean fair(LivingEntity e) {
        // Excludes itself, dead entities and every LanternHost, glimpses included. Players must
        // pass both m_5833_ and m_7500_. Any other entity counts only if Allies.allyOf returns an
        // owner.
        if (e != this && e.m_6084_() && !(e instanceof LanternHost)) {
            if (e instanceof Player p) {
                return !p.m_5833_() && !p.m_7500_();
            }
            return Allies.allyOf(e) != null;
        }
        return false;
    }

    private void lift(ServerLevel level) {
        for (LivingEntity e : around(level, FLOAT_RADIUS)) {
            if (e.m_20270_(this) <= FLOAT_RADIUS) {
                // The effect lasts 61 ticks, one more than the float, so it is still active on the
                // slam tick. slam only hits those still carrying it.
                e.m_7292_(new MobEffectInstance(MobEffects.f_19620_, FLOAT_TICKS + 1, 2));
                level.m_8767_(ParticleTypes.f_123810_, e.m_20185_(), e.m_20186_(),
                        e.m_20189_(), 10, 0.3, 0.1, 0.3, 0.03);
            }
        }
        level.m_5594_(null, m_20183_(), SoundEvents.f_11737_, SoundSource.HOSTILE,
                3.0f, 1.4f);
        say(level, "worldboss.shadowslave.lantern_host.float");
    }

    private void slam(ServerLevel level) {
        for (LivingEntity e : around(level, 18.0)) {
            // Anyone whose effect ended or was removed escapes the slam. Those caught lose it, are
            // driven straight down at 2.5 and then take a scaled hit.
            if (!e.m_21023_(MobEffects.f_19620_)) continue; // only those still lifted
            e.m_21195_(MobEffects.f_19620_);
            e.m_20334_(0, -2.5, 0);
            e.f_19864_ = true;
            e.f_19789_ += 6.0f;
            strike(e, SLAM_DAMAGE);
        }
        level.m_5594_(null, m_20183_(), SoundEvents.f_11668_, SoundSource.HOSTILE,
                2.0f, 0.5f);
    }

    private void tickBeam(ServerLevel level, LivingEntity target) {
        // It wheels slowly toward its target.
        if (target != null && target.m_6084_()) {
            // Blends 3% toward the target each tick and re-normalizes. A gap in direction shrinks
            // to about 0.97^20 ≈ 54% after 20 ticks, so a target moving sideways can outrun it.
            Vec3 want = target.m_146892_().m_82546_(this.m_146892_()).m_82541_();
            beamDir = beamDir.m_165921_(want, 0.03).m_82541_();
        }
        // The host looks at a point 8 blocks along the beam.
        this.m_21563_().m_24964_(this.m_146892_().m_82549_(beamDir.m_82490_(8.0)));

        Vec3 eye = this.m_146892_();
        // The beam stops at the first block collider within 30 blocks, so walls cut it short.
        double reach = reach(eye);
        boolean hotFrame = actionTicks == 1; // the beam fires on the last tick

        // Everyone in the line is drawn toward it.
        for (LivingEntity e : around(level, 31.0)) {
            // Projects each entity's centre onto the beam. Anything behind the eye or past reach
            // is skipped. So is anything farther from the line than 1.5 plus half its width: an
            // entity 0.6 wide must be within 1.8.
            Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() / 2.0f, 0).m_82546_(eye);
            double along = to.m_82526_(beamDir);
            if (along < 0 || along > reach) continue;
            if (to.m_82546_(beamDir.m_82490_(along)).m_82553_() > BEAM_WIDTH + e.m_20205_() / 2.0f) continue;

            // Entities more than 3 blocks from the eye have their velocity replaced by a 0.16 pull
            // toward the eye, with at least 0.03 upward. Closer ones are only struck.
            if (to.m_82553_() > 3.0) {
                Vec3 shove = eye.m_82546_(e.m_20182_().m_82520_(0, e.m_20206_() / 2.0f, 0))
                        .m_82541_().m_82490_(0.16);
                e.m_20334_(shove.f_82479_, Math.max(shove.f_82480_, 0.03), shove.f_82481_);
                e.f_19864_ = true;
                e.f_19789_ = 0f;
            }
            if (hotFrame) strike(e, BEAM_DAMAGE);
        }

        // The line: thin at charge, dense at fire.
        if ((actionTicks % 2 == 0) || hotFrame) {
            for (double t = 1.0; t <= reach; t += hotFrame ? 0.5 : 1.2) {
                Vec3 p = eye.m_82549_(beamDir.m_82490_(t));
                level.m_8767_(hotFrame ? ParticleTypes.f_123810_ : GLOW,
                        p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.05, 0.05, 0.05, 0);
            }
        }
        if (hotFrame) {
            level.m_5594_(null, m_20183_(), SoundEvents.f_215771_,
                    SoundSource.HOSTILE, 3.0f, 0.6f);
        }
    }

    private double reach(Vec3 eye) {
        ClipContext ctx = new ClipContext(eye, eye.m_82549_(beamDir.m_82490_(BEAM_RANGE)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this);
        BlockHitResult hit = this.m_9236_().m_45547_(ctx);
        // Returns the distance to the block hit, or the full 30 on a miss.
        return hit.m_6662_() == HitResult.Type.MISS ? BEAM_RANGE : hit.m_82450_().m_82554_(eye);
    }

    private float fedOn(ServerLevel level) {
        float sum = 0f;
        // Sums dread over the same players feast drains, so the 20 threshold in m_8024_ matches
        // what feast can actually take.
        for (ServerPlayer p : players(level, FEAST_RADIUS)) sum += LanternHostCycle.dread(p);
        return sum;
    }

    private void feast(ServerLevel level) {
        float fed = 0f;
        for (ServerPlayer p : players(level, FEAST_RADIUS)) {
            float d = LanternHostCycle.dread(p);
            float took = Math.min(FEAST_DRAIN, d);
            // Players with no dread are skipped: no message, no line, no healing.
            if (took <= 0) continue;
            LanternHostCycle.setDread(p, d - took);
            fed += took * FEAST_HEAL_PER_DREAD;
            line(level, p.m_146892_(), this.m_146892_());
            p.m_213846_(Component.m_237115_("worldboss.shadowslave.lantern_host.fed_on_you")
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.ITALIC));
        }
        // Heals only if at least one player was drained. The particle burst plays either way.
        if (fed > 0) this.m_5634_(fed);
        level.m_8767_(ParticleTypes.f_123746_, this.m_20185_(), this.m_20186_() + 2.2,
                this.m_20189_(), 40, 0.5, 0.6, 0.5, 0.05);
    }

    private void stepBehind(ServerLevel level, LivingEntity target) {
        // The destination is 3 blocks backward along the horizontal direction given by the
        // target's m_146908_ rotation. The host moves only if its box fits there without
        // collision; otherwise it stays, and both particle bursts play at its current spot.
        Vec3 at = target.m_20182_().m_82549_(Vec3.m_82498_(0.0f, target.m_146908_()).m_82490_(-3.0));
        level.m_8767_(GLOW, this.m_20185_(), this.m_20186_() + 1.6, this.m_20189_(),
                40, 0.3, 1.0, 0.3, 0.0);
        if (level.m_45772_(this.m_6095_().m_20585_(at.f_82479_, at.f_82480_, at.f_82481_))) {
            this.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, target.m_146908_(), 0);
        }
        level.m_8767_(GLOW, this.m_20185_(), this.m_20186_() + 1.6, this.m_20189_(),
                40, 0.3, 1.0, 0.3, 0.0);
        level.m_5594_(null, m_20183_(), SoundEvents.f_11852_, SoundSource.HOSTILE,
                2.0f, 0.4f);
    }

    /** Its time is up: it leaves, telling everyone in the level. */
    public void depart(ServerLevel level) {
        // Tells every player in the level, not just those nearby, then removes the host. The bar
        // is cleared through the m_142687_ override.
        for (ServerPlayer p : level.m_6907_()) {
            p.m_213846_(Component.m_237115_("worldboss.shadowslave.lantern_host.departs")
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.ITALIC));
        }
        level.m_8767_(GLOW, this.m_20185_(), this.m_20186_() + 1.6, this.m_20189_(),
                80, 0.5, 1.2, 0.5, 0.0);
        this.m_146870_();
    }

    private void line(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 d = to.m_82546_(from);
        // Places a point every half block, with at least 3 points. A 10-block line gets n = 20,
        // giving 21 points.
        int n = Math.max(2, (int) (d.m_82553_() * 2.0));
        for (int i = 0; i <= n; i++) {
            Vec3 p = from.m_82549_(d.m_82490_(i / (double) n));
            level.m_8767_(GLOW, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    private List<ServerPlayer> players(ServerLevel level, double range) {
        // Compares squared distance to avoid a square root. Creative and spectator players are
        // excluded.
        return level.m_8795_(p -> p.m_6084_() && !p.m_7500_() && !p.m_5833_()
                && p.m_20280_(this) <= range * range);
    }

    private void say(ServerLevel level, String key) {
        for (ServerPlayer p : players(level, FIGHT_RANGE)) {
            p.m_5661_(Component.m_237115_(key).m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD),
                    true);
        }
    }

    private void updateBar(ServerLevel level) {
        // Runs every 10th tick. Unlike players(), creative players within 64 blocks still see the
        // bar.
        if (this.f_19797_ % 10 != 0) return;
        List<ServerPlayer> near = level.m_8795_(p -> p.m_6084_() && !p.m_5833_()
                && p.m_20280_(this) <= BAR_RANGE * BAR_RANGE);
        // Iterates a copy so that players can be removed from the bar during the loop.
        for (ServerPlayer p : List.copyOf(bossBar.m_8324_())) {
            if (!near.contains(p)) bossBar.m_6539_(p);
        }
        for (ServerPlayer p : near) bossBar.m_6543_(p);
        // Progress is current health over maximum health.
        bossBar.m_142711_(this.m_21223_() / this.m_21233_());
    }

    // ------------------------------------------------------------------
    // Damage and hooks
    // ------------------------------------------------------------------

    @Override
    public boolean m_7327_(Entity target) {
        // The strike animation triggers even when the attack misses. After a hit on a player, a
        // second hit deals attack × dread/100. With 12 attack and 50 dread that adds 6.
        triggerAnim("action", "strike");
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof ServerPlayer sp) {
            // The more dread the player carries, the harder it bites.
            float extra = (float) this.m_21133_(Attributes.f_22281_)
                    * LanternHostCycle.dread(sp) / 100f;
            if (extra > 0) {
                sp.f_19802_ = 0;
                sp.m_6469_(this.m_269291_().m_269104_(this, this), extra);
            }
        }
        return hit;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // A glimpse refuses every hit, so it never enters damagers.
        if (isGlimpse()) return false;
        UUID who = null;
        Entity src = source.m_7639_();
        // Credit goes to a player who hit directly, or to the owner Allies.allyOf reports for an
        // ally.
        if (src instanceof ServerPlayer) who = src.m_20148_();
        else if (src != null) who = Allies.allyOf(src);

        // Damage from a player, or from a player's ally, scales with that player's dread.
        ServerPlayer srcPlayer = who == null || this.m_20194_() == null ? null
                : this.m_20194_().m_6846_().m_11259_(who);
        if (srcPlayer != null) {
            float dread = LanternHostCycle.dread(srcPlayer);
            // Below 30 dread, damage is multiplied by 1.5; above 80, halved; from 30 to 80
            // inclusive, unchanged. A 10-damage hit becomes 15 at 20 dread and 5 at 90.
            if (dread < 30f) amount *= 1.5f;      // little dread: hits harder
            else if (dread > 80f) amount *= 0.5f; // much dread: hits softer
        }

        boolean hit = super.m_6469_(source, amount);
        // Only hits that landed add credit.
        if (hit && who != null) damagers.add(who);
        return hit;
    }

    /** A few effects pass over it. */
    @Override
    public boolean m_7301_(MobEffectInstance effect) {
        MobEffect e = effect.m_19544_();
        // The host refuses f_19620_, the effect gaze and lift apply, along with f_19614_ and
        // f_19615_. Any other effect defers to super.
        return e != MobEffects.f_19620_ && e != MobEffects.f_19614_
                && e != MobEffects.f_19615_ && super.m_7301_(effect);
    }

    @Override
    public boolean m_6087_() { return !isGlimpse() && super.m_6087_(); }

    @Override
    public boolean m_6094_() { return !isGlimpse() && super.m_6094_(); }

    @Override
    public void m_7334_(Entity e) {
        if (!isGlimpse()) super.m_7334_(e);
    }

    @Override
    public boolean m_142066_() { return !isGlimpse() && super.m_142066_(); }

    @Override
    public boolean m_6935_(Player player) { return !isGlimpse() && super.m_6935_(player); }

    @Override
    public boolean m_6785_(double distSqr) { return false; }

    @Override
    public boolean m_6573_(Player player) { return false; }

    @Override
    public void m_6452_(ServerPlayer player) {
        // Drops the player from the bar whenever this hook runs for them.
        super.m_6452_(player);
        bossBar.m_6539_(player);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // The bar empties before removal proceeds, so no player keeps a bar for a removed host.
        bossBar.m_7706_();
        super.m_142687_(reason);
    }

    // ------------------------------------------------------------------
    // Animation
    // ------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends with a 6-tick transition. Float, beam, feast and shape share the open maw. Any
        // other value, including ACTION_NONE, drifts while moving and idles otherwise.
        controllers.add(new AnimationController<>(this, "move", 6, state -> {
            return switch (getAction()) {
                case ACTION_GAZE -> state.setAndContinue(GAZE);
                case ACTION_FLOAT, ACTION_BEAM, ACTION_FEAST, ACTION_SHAPE ->
                        state.setAndContinue(OPEN_MAW);
                case ACTION_VANISH -> state.setAndContinue(VANISH);
                default -> state.setAndContinue(state.isMoving() ? DRIFT : IDLE);
            };
        }));
        // Does nothing by default and plays only the strike that m_7327_ triggers.
        controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("strike", STRIKE));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    @Override
    protected SoundEvent m_7515_() {
        // A glimpse returns null here; the others always return their sound.
        return isGlimpse() ? null : SoundEvents.f_215767_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_215763_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11738_;
    }
}
