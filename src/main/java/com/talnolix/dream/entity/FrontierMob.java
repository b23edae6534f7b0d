/*
 * Defines a single monster class whose stats, on-hit effect, ambient sound and flight come from a
 * Kind row chosen at construction. The Kind builds the attribute set, while the constructor, goals
 * and navigation shape how the mob moves. A landed melee hit plays the attack animation and
 * applies the kind's effect. For bosses, a countdown runs on a ServerLevel while a target exists
 * and then fires one special move, and three kinds cycle through three moves using a shared step
 * counter. Loading saved data may rewrite the health and damage of three bosses, and two GeckoLib
 * controllers drive the looping movement animations and the triggered action animations.
 */
package com.talnolix.dream.entity;

import com.talnolix.TalnoLix;
import com.talnolix.dream.DreamRegistry;
import com.talnolix.nightmare.second.NightmareScaling;
import com.talnolix.unknown.Herald;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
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
 * One shared body for every frontier mob, keyed by {@link Kind}. The stats,
 * the on-hit effect and the ambient sound come from the kind; bosses also get
 * a special move on a timer.
 */
public class FrontierMob extends Monster implements GeoEntity {

    /** Every mob's body, in one place to read as a table. */
    public enum Kind {
        /**
         * Columns in order are health, damage, armor, speed, flies, boss, on-hit effect, its
         * duration in ticks and ambient sound; each row feeds attributes() and the entity's
         * behaviour.
         */
        MARROW_CRAWLER(64, 7, 4, 0.30, false, false, MobEffects.f_19615_, 40, SoundEvents.f_12419_),
        ROT_ACOLYTE(80, 8, 6, 0.24, false, false, MobEffects.f_19614_, 60, SoundEvents.f_12615_),
        BONE_SENTINEL(415, 11, 14, 0.24, false, true, MobEffects.f_19597_, 40, SoundEvents.f_12425_),
        HOLLOW_DELVER(90, 9, 8, 0.25, false, false, MobEffects.f_19599_, 100, SoundEvents.f_12307_),
        CAVE_MAWLING(70, 10, 2, 0.34, false, false, MobEffects.f_19613_, 60, SoundEvents.f_12356_),
        HOLLOW_KING(510, 13, 16, 0.27, false, true, MobEffects.f_216964_, 60, SoundEvents.f_215776_),
        CRIMSON_CROW(36, 6, 0, 0.32, true, false, MobEffects.f_19610_, 30, SoundEvents.f_12188_),
        FOG_STALKER(90, 11, 4, 0.33, false, false, MobEffects.f_19604_, 80, SoundEvents.f_11899_),
        CROW_MOTHER(335, 9, 6, 0.30, true, true, MobEffects.f_19610_, 40, SoundEvents.f_12227_),
        UNWRITTEN_SCRIBE(120, 12, 6, 0.28, false, false, MobEffects.f_19613_, 80, SoundEvents.f_11861_),
        HOLLOW_SERAPH(100, 14, 4, 0.34, true, false, MobEffects.f_19620_, 30, SoundEvents.f_215671_),
        THRONE_HOUND(130, 15, 8, 0.36, false, false, MobEffects.f_19615_, 60, SoundEvents.f_12619_),
        UNWRITTEN_KING(1400, 20, 20, 0.30, false, true, MobEffects.f_216964_, 60, SoundEvents.f_215776_),
        PALE_WANDERER(260, 18, 10, 0.30, false, false, MobEffects.f_19604_, 80, SoundEvents.f_11899_),
        BLANK_HOUND(220, 20, 10, 0.36, false, false, MobEffects.f_19613_, 60, SoundEvents.f_12619_),
        FACELESS_SERAPH(200, 22, 8, 0.34, true, false, MobEffects.f_19610_, 40, SoundEvents.f_215671_),
        KEEPER_OF_THE_EMPTY(2600, 28, 24, 0.30, false, true, MobEffects.f_216964_, 80, SoundEvents.f_215776_),
        UNNAMED_SHADE(300, 22, 12, 0.31, false, false, MobEffects.f_19604_, 80, SoundEvents.f_11899_),
        UNNAMED_MAW(280, 24, 8, 0.34, false, false, MobEffects.f_19613_, 60, SoundEvents.f_12356_),
        UNNAMED_WING(220, 20, 4, 0.36, true, false, MobEffects.f_19610_, 30, SoundEvents.f_12227_),
        FACELESS_HERALD(5200, 30, 26, 0.28, false, true, MobEffects.f_216964_, 100, SoundEvents.f_215776_);

        public final double health;
        public final double damage;
        public final double armor;
        public final double speed;
        public final boolean flies;
        public final boolean boss;
        /**
         * Applied at amplifier 0 for onHitTicks ticks each time a melee hit lands.
         */
        final MobEffect onHit;
        final int onHitTicks;
        final SoundEvent ambient;

        Kind(double health, double damage, double armor, double speed, boolean flies, boolean boss,
             MobEffect onHit, int onHitTicks, SoundEvent ambient) {
            this.health = health;
            this.damage = damage;
            this.armor = armor;
            this.speed = speed;
            this.flies = flies;
            this.boss = boss;
            this.onHit = onHit;
            this.onHitTicks = onHitTicks;
            this.ambient = ambient;
        }

        /**
         * Starts from the Monster defaults and overrides seven attributes. The second speed value
         * is 1.4 times speed, so a 0.30 crawler gets 0.42. Bosses get 1.0 instead of 0.2 and 48
         * instead of 32 on the last two.
         */
        public AttributeSupplier.Builder attributes() {
            return Monster.m_33035_()
                    .m_22268_(Attributes.f_22276_, health)
                    .m_22268_(Attributes.f_22281_, damage)
                    .m_22268_(Attributes.f_22284_, armor)
                    .m_22268_(Attributes.f_22279_, speed)
                    .m_22268_(Attributes.f_22280_, speed * 1.4)
                    .m_22268_(Attributes.f_22278_, boss ? 1.0 : 0.2)
                    .m_22268_(Attributes.f_22277_, boss ? 48.0 : 32.0);
        }
    }

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("death");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack");
    private static final RawAnimation SPECIAL = RawAnimation.begin().thenPlay("special");

    /**
     * Upper bound on live crimson crows within 32 blocks that callFlock tops up to; crows it
     * spawns get FLOCK_HEALTH and FLOCK_DAMAGE instead of their kind's 36 and 6.
     */
    public static final int FLOCK_CAP = 5;
    private static final double FLOCK_HEALTH = 29.0;
    private static final double FLOCK_DAMAGE = 5.0;
    /**
     * Ticks between boss special moves after the first, counted only while the boss has a target.
     */
    private static final int MOVE_EVERY = 200;

    /**
     * Per-instance GeckoLib animation state handed back by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final Kind kind;
    /**
     * Countdown to the next special move. It starts at 100, so the first move comes sooner, and
     * nothing here saves it, so a reloaded boss starts at 100 again.
     */
    private int moveIn = 100;
    /**
     * Index into the three-move cycle of the multi-move bosses; it only grows, and % 3 picks the
     * move.
     */
    private int kingStep = 0;

    public FrontierMob(EntityType<? extends Monster> type, Level level, Kind kind) {
        super(type, level);
        this.kind = kind;
        // Bosses are worth more experience.
        this.f_21364_ = kind.boss ? 150 : 20;
        // Applies to the three UNNAMED_ kinds; the test reads the enum constant's name, so
        // renaming a constant changes the result.
        if (kind.name().startsWith("UNNAMED_")) {
            this.m_20225_(true);
        }
        // Flying kinds swap in a flying move controller and get a second flag set true; pathing is
        // decided separately in the navigation factory, by registry path.
        if (kind.flies) {
            this.f_21342_ = new FlyingMoveControl(this, 20, true);
            this.m_20242_(true);
        }
    }

    public Kind kind() {
        return kind;
    }

    @Override
    protected void m_8099_() {
        // Lower numbers win when goals compete: floating comes first, then chasing the target at
        // 1.15 times speed, with wandering and looking around as fallbacks.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.15, true));
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        // Retaliating against whoever hurt it outranks seeking the nearest player, and that search
        // requires line of sight.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        // This check reads the registry path, not kind.flies. Only the five paths listed get
        // flying navigation, so other kinds keep the default navigation.
        if (flierType()) {
            FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
            nav.m_26440_(false);
            nav.m_7008_(true);
            return nav;
        }
        return super.m_6037_(level);
    }

    /**
     * Compares this entity type's registry path with five fixed strings, so the result depends on
     * how the types are registered, not on the Kind.
     */
    private boolean flierType() {
        String path = EntityType.m_20613_(this.m_6095_()).m_135815_();
        return path.equals("crimson_crow") || path.equals("crow_mother") || path.equals("hollow_seraph")
                || path.equals("faceless_seraph") || path.equals("unnamed_wing");
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // Fliers and bosses return false without calling the parent, so they take none of this
        // distance-based damage; all other kinds fall through to the default.
        return kind.flies || kind.boss ? false : super.m_142535_(distance, multiplier, source);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The effect and the animation follow only a successful hit reported by the parent.
        // Non-living targets still trigger the animation but get no effect.
        boolean hit = super.m_7327_(target);
        if (hit) {
            this.triggerAnim("action", "attack");
            if (target instanceof LivingEntity living) {
                living.m_147207_(new MobEffectInstance(kind.onHit, kind.onHitTicks, 0), this);
            }
        }
        return hit;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The crow mother takes half damage while her flock lives; damage to the
        // unwritten king is scaled down against its scaled health.
        if (kind == Kind.CROW_MOTHER && !this.m_9236_().f_46443_ && !flock().isEmpty()) {
            amount *= 0.5F;
        }
        if (kind == Kind.UNWRITTEN_KING && !this.m_9236_().f_46443_) {
            // The factor is 1024 divided by a value of at least 1024, so it never exceeds 1. If
            // the scaled health came to 2048, the damage would be halved.
            amount *= (float) (1024.0 / Math.max(1024.0, kind.health * NightmareScaling.tierHealth(5)));
        }
        return super.m_6469_(source, amount);
    }

    /**
     * Searches a box grown by 32 blocks around this mob for live frontier mobs of the crow kind;
     * both the damage check and callFlock use the result.
     */
    private List<FrontierMob> flock() {
        return this.m_9236_().m_6443_(FrontierMob.class, this.m_20191_().m_82400_(32.0),
                mob -> mob.kind == Kind.CRIMSON_CROW && mob.m_6084_());
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Non-bosses and client levels return here, so the timer never runs for them.
        if (!kind.boss || !(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity target = this.m_5448_();
        // The decrement sits after the null test, so the countdown pauses while there is no
        // target; reaching 0 fires a move.
        if (target == null || --moveIn > 0) {
            return;
        }
        // Reset before the move runs, so each boss waits MOVE_EVERY ticks between moves, whichever
        // move fires.
        moveIn = MOVE_EVERY;
        this.triggerAnim("action", "special");
        // Single-move bosses repeat one move; for example, BONE_SENTINEL only slams.
        switch (kind) {
            case BONE_SENTINEL -> slam(level);
            case HOLLOW_KING -> roar(level, target);
            case CROW_MOTHER -> callFlock(level, target);
            case UNWRITTEN_KING -> {
                // kingStep++ yields the old value, so the moves go slam, roar, scribes, then slam
                // again on the fourth.
                switch (kingStep++ % 3) {
                    case 0 -> slam(level);
                    case 1 -> roar(level, target);
                    default -> writeIn(level, target);
                }
            }
            case FACELESS_HERALD -> {
                // Uses the same counter in a different order: slam, then the Herald call, then
                // roar.
                switch (kingStep++ % 3) {
                    case 0 -> slam(level);
                    case 1 -> Herald.call(level, this);
                    default -> roar(level, target);
                }
            }
            case KEEPER_OF_THE_EMPTY -> {
                switch (kingStep++ % 3) {
                    case 0 -> slam(level);
                    case 1 -> roar(level, target);
                    default -> writeIn(level, target);
                }
            }
            // Non-boss kinds never reach this switch because of the early return above.
            default -> { }
        }
    }

    private void slam(ServerLevel level) {
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_11668_, SoundSource.HOSTILE, 2.0F, 0.5F);
        level.m_8767_(ParticleTypes.f_123813_, this.m_20185_(), this.m_20186_() + 0.5, this.m_20189_(),
                6, 3.0, 0.2, 3.0, 0.0);
        // Only players within 8 blocks who are neither spectating nor in creative mode are hit;
        // other mobs are ignored.
        for (LivingEntity victim : level.m_6443_(LivingEntity.class,
                this.m_20191_().m_82400_(8.0),
                candidate -> candidate instanceof Player player
                        && !player.m_5833_() && !player.m_7500_())) {
            // Deals three quarters of the kind's damage, for example 11 × 0.75 = 8.25 for the bone
            // sentinel.
            victim.m_6469_(this.m_269291_().m_269333_(this), (float) kind.damage * 0.75F);
            Vec3 away = victim.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0, 0.0, 1.0);
            // A victim almost exactly on the boss (squared length under 0.01) has no usable
            // direction, so it is pushed along +x instead of normalising a near-zero vector.
            away = away.m_82556_() < 0.01 ? new Vec3(1.0, 0.0, 0.0) : away.m_82541_();
            victim.m_5997_(away.f_82479_ * 1.2, 0.6, away.f_82481_ * 1.2);
            // Flags the entity so the changed motion is sent to the client.
            victim.f_19864_ = true;
        }
    }

    private void roar(ServerLevel level, LivingEntity target) {
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_215769_, SoundSource.HOSTILE, 3.0F, 0.6F);
        for (Player p : level.m_6443_(Player.class,
                this.m_20191_().m_82400_(24.0),
                s -> !s.m_5833_() && !s.m_7500_())) {
            // Each eligible player within 24 blocks gets a 100-tick effect with the ambient and
            // visible flags off. The boss then gives itself another effect at amplifier 1 for the
            // same time.
            p.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 100, 0, false, false));
        }
        this.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 100, 1, false, false));
    }

    /** Summons up to two unwritten scribes, never more than four nearby. */
    private void writeIn(ServerLevel level, LivingEntity target) {
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_11713_, SoundSource.HOSTILE, 3.0F, 0.5F);
        // Counts live scribes within 32 blocks, including ones not summoned here.
        int have = level.m_6443_(FrontierMob.class, this.m_20191_().m_82400_(32.0),
                mob -> mob.kind == Kind.UNWRITTEN_SCRIBE && mob.m_6084_()).size();
        // Spawns at most two and tops up to four. With 1 scribe nearby, i runs 1 to 2 for two
        // spawns; with 3 nearby it spawns one; with 4 or more it spawns none.
        for (int i = have; i < Math.min(4, have + 2); i++) {
            FrontierMob scribe = DreamRegistry.UNWRITTEN_SCRIBE.get().m_20615_(level);
            // A failed creation is skipped, but the loop index still advances, so fewer scribes
            // appear.
            if (scribe == null) {
                continue;
            }
            // Picks a random offset of -4 to 4 blocks on x and z at the boss's own height; the
            // spot is not checked for room.
            BlockPos at = this.m_20183_().m_7918_(f_19796_.m_188503_(9) - 4, 0, f_19796_.m_188503_(9) - 4);
            scribe.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
            // The new scribe is aimed at the boss's target and gets two more setup calls and a tag
            // before it is added to the level.
            scribe.m_6710_(target);
            scribe.m_21530_();
            scribe.m_20049_("shadowslave.nightmare_mob");
            level.m_7967_(scribe);
        }
    }

    private void callFlock(ServerLevel level, LivingEntity target) {
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_12232_, SoundSource.HOSTILE, 3.0F, 0.5F);
        int have = flock().size();
        // Adds up to three crows without passing FLOCK_CAP: with none nearby three spawn, with 3
        // nearby two spawn, and with 5 none spawn.
        for (int i = have; i < Math.min(FLOCK_CAP, have + 3); i++) {
            EntityType<FrontierMob> type = DreamRegistry.CRIMSON_CROW.get();
            FrontierMob crow = type.m_20615_(level);
            if (crow == null) {
                continue;
            }
            // Crows appear 2 to 4 blocks above the boss and within 4 blocks horizontally.
            BlockPos at = this.m_20183_().m_7918_(f_19796_.m_188503_(9) - 4, 2 + f_19796_.m_188503_(3),
                    f_19796_.m_188503_(9) - 4);
            crow.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
            crow.m_6710_(target);
            crow.m_21530_();
            // The base values on the new crow are overwritten first, then current health is set to
            // 29 so it matches the lowered maximum.
            crow.m_21051_(Attributes.f_22276_).m_22100_(FLOCK_HEALTH);
            crow.m_21051_(Attributes.f_22281_).m_22100_(FLOCK_DAMAGE);
            crow.m_21153_((float) FLOCK_HEALTH);
            level.m_7967_(crow);
        }
    }

    /**
     * Bosses saved with the old 2.1.0 stats are corrected once on load, when
     * their numbers are still exactly the old ones.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        // The parent restores saved data first, so retune sees the stored values rather than the
        // Kind defaults.
        super.m_7378_(tag);
        switch (kind) {
            case BONE_SENTINEL -> retune(520, 14);
            case HOLLOW_KING -> retune(640, 16);
            case CROW_MOTHER -> retune(420, 11);
            default -> { }
        }
    }

    /**
     * Sets health and damage to the new values only when they still hold the
     * old, keeping the current share of health.
     */
    private void retune(double oldHealth, double oldDamage) {
        AttributeInstance maxHealth = this.m_21051_(Attributes.f_22276_);
        AttributeInstance damage = this.m_21051_(Attributes.f_22281_);
        boolean moved = false;
        // Uses exact double equality on the base value, so a boss whose stored base differs at
        // all, including one already changed here, is left alone.
        if (maxHealth.m_22115_() == oldHealth) {
            // The share is taken before the base changes and max health is read again afterwards,
            // so a sentinel at 260 of 520 ends at 207.5 of 415.
            float share = this.m_21223_() / this.m_21233_();
            maxHealth.m_22100_(kind.health);
            this.m_21153_(share * this.m_21233_());
            moved = true;
        }
        if (damage.m_22115_() == oldDamage) {
            damage.m_22100_(kind.damage);
            moved = true;
        }
        // Logs only when something changed, reporting the resulting base values.
        if (moved) {
            TalnoLix.LOGGER.info("Shadow Slave: a saved {} had 2.1.0's stats: now {} health, {} damage.",
                    kind, maxHealth.m_22115_(), damage.m_22115_());
        }
    }

    @Nullable
    @Override
    protected SoundEvent m_7515_() {
        return kind.ambient;
    }

    @Override
    protected float m_6121_() {
        // Bosses return twice the value of other kinds.
        return kind.boss ? 2.0F : 1.0F;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 5 ticks. Once dying, the death pose is held; otherwise the walk or idle loop
        // plays depending on movement.
        controllers.add(new AnimationController<>(this, "move", 5, state -> {
            if (this.m_21224_()) {
                return state.setAndContinue(DEATH);
            }
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
        // Its state handler always stops, so it plays only animations fired by triggerAnim under
        // the keys attack and special, which must match the strings used in the attack and tick
        // code.
        controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("attack", ATTACK)
                .triggerableAnim("special", SPECIAL));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
