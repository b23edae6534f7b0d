/*
 * A hostile mob whose stats, melee side effect, sound and timed special move all come from one of
 * four kinds. On the server, while the mob has a target, a countdown runs; when it ends the kind's
 * move fires and the countdown restarts from the kind's interval, or from 20 ticks when a move
 * finds its target out of range. The boss kind cycles through three moves, one of which spawns
 * more of these mobs tagged so they drop nothing. Each move or landed hit triggers a one-shot clip
 * on a second animation controller, while the first loops idle, walk or death.
 */
package com.talnolix.gate;

import com.talnolix.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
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
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The shared entity for mobs fought inside a {@link GateRoom}.
 *
 * One entity class, four {@link Kind}s: the kind carries the balance numbers, the on-hit effect
 * and the signature action. Every mob uses the same GeckoLib rig and clip names.
 */
public class GateMob extends Monster implements GeoEntity {

    /**
     * The header names only the first five columns; the rest are the on-hit effect, its length in
     * ticks, the ambient sound and the interval between signature moves in ticks. The constructor
     * takes the sound before the interval, matching this column order.
     */
    public enum Kind {
        //          hp    atk  armor  speed  boss
        RIFTMAW  (40,    5,    2,     0.33,  false, MobEffects.f_19597_, 40, SoundEvents.f_12619_,   120),
        SHARDBACK(70,    7,    12,    0.24,  false, MobEffects.f_19599_, 80, SoundEvents.f_12530_,   160),
        GATEBOUND(110,   11,   8,     0.27,  false, MobEffects.f_19615_, 60, SoundEvents.f_12559_,   140),
        GATE_LORD(420,   14,   14,    0.26,  true,  MobEffects.f_19613_, 80, SoundEvents.f_12356_,   180);

        public final double health, damage, armor, speed;
        public final boolean boss;
        final MobEffect onHit;
        final int onHitTicks;
        final int moveEvery;
        final SoundEvent ambient;

        Kind(double health, double damage, double armor, double speed, boolean boss,
             MobEffect onHit, int onHitTicks, SoundEvent ambient, int moveEvery) {
            this.health = health;
            this.damage = damage;
            this.armor = armor;
            this.speed = speed;
            this.boss = boss;
            this.onHit = onHit;
            this.onHitTicks = onHitTicks;
            this.ambient = ambient;
            this.moveEvery = moveEvery;
        }

        /**
         * Starts from the base monster attributes and overrides six values. The fifth is 1.0 for
         * the boss, 0.6 for SHARDBACK and 0.2 otherwise; the sixth is 48 for the boss and 32
         * otherwise.
         */
        public AttributeSupplier.Builder attributes() {
            return Monster.m_33035_()
                    .m_22268_(Attributes.f_22276_, health)
                    .m_22268_(Attributes.f_22281_, damage)
                    .m_22268_(Attributes.f_22284_, armor)
                    .m_22268_(Attributes.f_22279_, speed)
                    .m_22268_(Attributes.f_22278_, boss ? 1.0 : this == SHARDBACK ? 0.6 : 0.2)
                    .m_22268_(Attributes.f_22277_, boss ? 48.0 : 32.0);
        }
    }

    // ---- animations: the shared rig's five clips ----

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    /**
     * Death plays once and holds its last frame, so the body keeps the pose instead of snapping
     * back while it dies.
     */
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("death");
    /**
     * Attack and special play once and are fired by name from the "action" controller below.
     */
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack");
    private static final RawAnimation SPECIAL = RawAnimation.begin().thenPlay("special");

    /** The call cap: a call stops once this many other non-boss gate mobs are nearby. */
    public static final int CALL_CAP = 4;

    /** Tag marking mobs brought in by a call. */
    public static final String CALLED = "shadowslave.gate_called";

    // ---- state + goals ----

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Fixed at construction; every stat, sound and move choice below reads from it.
     */
    private final Kind kind;
    /**
     * Ticks left until the next signature move. It only counts down while a target exists, so the
     * first move comes 60 targeted ticks after spawning.
     */
    private int moveIn = 60;
    /**
     * Position in the boss's slam, chain, call rotation. It only grows; the tick step takes it
     * modulo 3.
     */
    private int lordStep = 0;
    /**
     * Remaining ticks of reduced damage, set by the SHARDBACK move and decremented every server
     * tick.
     */
    private int bristle = 0;

    /**
     * XP by tier: the boss gives 150; the others give 15 plus 10 per ordinal, so RIFTMAW 15,
     * SHARDBACK 25, GATEBOUND 35.
     */
    public GateMob(EntityType<? extends Monster> type, Level level, Kind kind) {
        super(type, level);
        this.kind = kind;
        // XP scales with the kind's tier.
        this.f_21364_ = kind.boss ? 150 : 15 + kind.ordinal() * 10;
    }

    public Kind kind() {
        return kind;
    }

    /**
     * Lower numbers win, so floating beats melee, which beats wandering and looking. For targets,
     * retaliating against an attacker beats picking the nearest player.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.15, true));
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // ---- theme changes ----

    /** Bosses take no fall damage. */
    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // The boss short-circuits and returns false without calling the parent, so no fall
        // handling runs at all.
        return !this.kind.boss && super.m_142535_(distance, multiplier, source);
    }

    /** Melee hits carry the kind's on-hit effect. */
    @Override
    public boolean m_7327_(Entity target) {
        // The parent decides whether the hit landed; the clip and effect follow only on a landed
        // hit.
        boolean hit = super.m_7327_(target);
        if (hit) {
            this.triggerAnim("action", "attack");
            if (target instanceof LivingEntity living) {
                // The effect is always at amplifier 0 and lasts the kind's tick count, e.g. 40
                // ticks for RIFTMAW.
                living.m_147207_(new MobEffectInstance(this.kind.onHit, this.kind.onHitTicks, 0), this);
            }
        }
        return hit;
    }

    /** While bristled, the Shardback takes less damage and cuts attackers standing close. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Applies only on the server and only while bristled; e.g. 10 incoming damage becomes 6.6.
        if (this.kind == Kind.SHARDBACK && !this.m_9236_().f_46443_ && this.bristle > 0) {
            amount *= 0.66f;
            // Squared distance under 16 means the attacker is within 4 blocks. It takes a flat 2
            // damage before this mob's own damage is applied.
            if (source.m_7639_() instanceof LivingEntity attacker && attacker.m_20280_(this) < 16) {
                attacker.m_6469_(this.m_269291_().m_269374_(this), 2.0f);
            }
        }
        return super.m_6469_(source, amount);
    }

    // ---- the signature actions ----

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // The bristle timer runs down even with no target, so the effect expires while idle.
        if (this.m_9236_() instanceof ServerLevel level) {
            if (this.bristle > 0) {
                this.bristle--;
            }
            LivingEntity target = this.m_5448_();
            if (target == null) {
                return;
            }
            if (--this.moveIn > 0) {
                return;
            }
            // The interval is restored before the move runs, so a move that finds its target out
            // of range can overwrite it with a 20-tick retry.
            this.moveIn = this.kind.moveEvery;
            switch (this.kind) {
                case RIFTMAW -> lunge(level, target);
                case SHARDBACK -> bristle(level);
                case GATEBOUND -> chain(level, target);
                case GATE_LORD -> {
                    // Steps 0, 1 and 2 give slam, chain and call. A chain that misses still uses
                    // up its step, so the next boss move is a call.
                    switch (this.lordStep++ % 3) {
                        case 0 -> slam(level);
                        case 1 -> chain(level, target);
                        default -> call(level, target);
                    }
                }
            }
        }
    }

    /** A leap aimed at the target, when it is neither too close nor too far. */
    private void lunge(ServerLevel level, LivingEntity target) {
        double distSq = this.m_20280_(target);
        // Squared bounds mean the lunge needs 3 to 12 blocks between them; outside that it retries
        // in 20 ticks instead of waiting the full interval.
        if (distSq < 9 || distSq > 144) {
            this.moveIn = 20;
            return;
        }
        this.triggerAnim("action", "special");
        // Unit vector toward the target. Its horizontal parts are scaled by 1.3 and the vertical
        // speed is fixed at 0.35, so the leap always arcs upward.
        Vec3 to = target.m_20182_().m_82546_(this.m_20182_()).m_82541_();
        this.m_20334_(to.f_82479_ * 1.3, 0.35, to.f_82481_ * 1.3);
        // Flags the motion change so the new velocity is sent out instead of only living on the
        // server.
        this.f_19864_ = true;
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_12619_, SoundSource.HOSTILE, 1.2f, 0.6f);
        level.m_8767_(ParticleTypes.f_123789_, this.m_20185_(), this.m_20186_() + 0.5, this.m_20189_(),
                12, 0.3, 0.3, 0.3, 0.05);
    }

    /** The ridge stands up for a while: see the damage handling above. */
    private void bristle(ServerLevel level) {
        this.triggerAnim("action", "special");
        // 80 ticks out of SHARDBACK's 160-tick interval, so it is bristled about half the time it
        // is fighting.
        this.bristle = 80;
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_144243_, SoundSource.HOSTILE, 2.0f, 0.6f);
        level.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_() + 0.6, this.m_20189_(),
                16, 0.6, 0.3, 0.6, 0.02);
    }

    /** A chain to a visible target in range, pulling it in and slowing it. */
    private void chain(ServerLevel level, LivingEntity target) {
        double distSq = this.m_20280_(target);
        // Requires 4 to 20 blocks and a clear line of sight; otherwise it retries in 20 ticks.
        if (distSq < 16 || distSq > 400 || !this.m_142582_(target)) {
            this.moveIn = 20;
            return;
        }
        this.triggerAnim("action", "special");
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_11745_, SoundSource.HOSTILE, 2.0f, 0.5f);
        // The chain, drawn as a line of particles between the two.
        Vec3 from = this.m_20182_().m_82520_(0, this.m_20206_() * 0.6, 0);
        Vec3 to = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        // Thirteen points from 0/12 to 12/12, so both ends of the line get a particle.
        for (int i = 0; i <= 12; i++) {
            Vec3 p = from.m_165921_(to, i / 12.0);
            level.m_8767_(ParticleTypes.f_123797_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
        }
        // Points from the target back to this mob with height zeroed, so the pull is horizontal
        // plus a fixed 0.3 lift.
        Vec3 pull = this.m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1).m_82541_();
        target.m_5997_(pull.f_82479_ * 1.4, 0.3, pull.f_82481_ * 1.4);
        target.f_19864_ = true;
        // The slow lasts 60 ticks at amplifier 1, one level above a plain on-hit slow.
        target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 1), this);
    }

    /** Damages and knocks back players within seven blocks. */
    private void slam(ServerLevel level) {
        this.triggerAnim("action", "special");
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_11668_, SoundSource.HOSTILE, 2.0f, 0.5f);
        level.m_8767_(ParticleTypes.f_123813_, this.m_20185_(), this.m_20186_() + 0.5, this.m_20189_(),
                6, 3.0, 0.2, 3.0, 0);
        // Searches this mob's box grown by 7 in every direction. The filter drops players for whom
        // either of the two checks holds.
        for (Player player : level.m_6443_(Player.class, this.m_20191_().m_82400_(7),
                p -> !p.m_5833_() && !p.m_7500_())) {
            // Deals three quarters of the kind's damage; for the boss, 14 becomes 10.5.
            player.m_6469_(this.m_269291_().m_269333_(this), (float) this.kind.damage * 0.75f);
            Vec3 away = player.m_20182_().m_82546_(this.m_20182_()).m_82542_(1, 0, 1);
            // A player at exactly the same X and Z would give a zero vector, so they are pushed
            // along +X instead.
            away = away.m_82556_() < 0.01 ? new Vec3(1, 0, 0) : away.m_82541_();
            player.m_5997_(away.f_82479_ * 1.2, 0.6, away.f_82481_ * 1.2);
            player.f_19864_ = true;
        }
    }

    /** Call: summon up to two Riftmaws or Gatebounds, up to the cap. */
    private void call(ServerLevel level, LivingEntity target) {
        this.triggerAnim("action", "special");
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_11860_, SoundSource.HOSTILE, 1.0f, 1.4f);
        // Counts living non-boss gate mobs within 24 blocks, excluding this one.
        int have = level.m_6443_(GateMob.class, this.m_20191_().m_82400_(24),
                m -> m != this && m.m_6084_() && !m.kind.boss).size();
        // Spawns min(4, have+2) minus have: none nearby gives 2, three gives 1, four or more gives
        // 0.
        for (int i = have; i < Math.min(CALL_CAP, have + 2); i++) {
            EntityType<GateMob> type = this.f_19796_.m_188499_()
                    ? ModEntities.RIFTMAW.get() : ModEntities.GATEBOUND.get();
            // If creation fails, that slot is skipped without a retry, so fewer mobs can arrive.
            GateMob mob = type.m_20615_(level);
            if (mob == null) {
                continue;
            }
            // Each of X and Z is offset by -3 to 3 at the caller's height, so summons can land
            // inside blocks.
            BlockPos at = this.m_20183_().m_7918_(
                    this.f_19796_.m_188503_(7) - 3, 0, this.f_19796_.m_188503_(7) - 3);
            mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
            mob.m_6710_(target);
            mob.m_21530_();
            // This tag is what the loot and experience overrides below check.
            mob.m_20049_(CALLED);
            // The summons carry the caller's gate id.
            if (this.getPersistentData().m_128441_("shadowslave_gate")) {
                mob.getPersistentData().m_128405_("shadowslave_gate",
                        this.getPersistentData().m_128451_("shadowslave_gate"));
            }
            level.m_7967_(mob);
            level.m_8767_(ParticleTypes.f_123789_, mob.m_20185_(), mob.m_20186_() + 1.0, mob.m_20189_(),
                    20, 0.3, 0.6, 0.3, 0.05);
        }
    }

    // ---- theme persistence + behavior ----

    /** Called mobs drop no loot. */
    @Override
    protected boolean m_6125_() {
        // Tagged mobs return false without asking the parent.
        return !this.m_19880_().contains(CALLED) && super.m_6125_();
    }

    @Override
    public boolean m_6149_() {
        // Called mobs drop no experience.
        return !this.m_19880_().contains(CALLED) && super.m_6149_();
    }

    @Override
    @Nullable
    protected SoundEvent m_7515_() {
        return this.kind.ambient;
    }

    @Override
    protected float m_6121_() {
        // The boss's sounds are played at double volume.
        return this.kind.boss ? 2.0f : 1.0f;
    }

    @Override
    public float m_6100_() {
        // Only the boss gets a fixed low pitch; the others keep the parent's value.
        return this.kind == Kind.GATE_LORD ? 0.6f : super.m_6100_();
    }

    // ---- geckolib: one rig, shared animation set ----

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 5 ticks. Death overrides movement, and otherwise the movement flag picks
        // walk or idle.
        controllers.add(new AnimationController<>(this, "move", 5, state -> {
            if (this.m_21224_()) {
                return state.setAndContinue(DEATH);
            }
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
        // Always returns STOP, so this controller plays only when a named clip is triggered, and
        // switches with no blend.
        controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("attack", ATTACK)
                .triggerableAnim("special", SPECIAL));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    /** Whether the mob is a gate mob. */
    public static boolean isGateKind(Mob mob) {
        // True for any instance of this class or a subclass, whatever its kind.
        return mob instanceof GateMob;
    }
}
