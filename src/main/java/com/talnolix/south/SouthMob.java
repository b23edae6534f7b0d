/*
 * Defines a hostile, GeckoLib-animated mob whose stats, sounds and abilities are all chosen by the
 * Kind constant passed to its constructor. Goals registered in m_8099_ handle ordinary wandering
 * and melee. m_7327_ adds debuffs and cold to each successful hit. On the server, m_8024_ counts
 * moveIn down while a target exists; at zero it resets moveIn to the kind's period and dispatches
 * one ability, and the shared step counter rotates kinds that have several. Every ability triggers
 * the "special" clip on the "action" controller, and call spawns minions tagged CALLED, which
 * later suppresses their loot and experience.
 */
package com.talnolix.south;

import com.talnolix.registry.ModEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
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
 * A Southern creature.  A single class parameterized by {@link Kind} covers the
 * seven enemies of this quadrant.  Each kind has its own stats, geckolib
 * idle/walk/death/attack/special clips and its own signature ability on a
 * kind-specific timer ({@link #moveIn}).
 *
 * <p>Every melee hit slows and freezes its victim, and in the Southern quadrant
 * ({@code SouthernQuadrant}) also raises the hit player's cold.  Bosses take no
 * fall damage ({@link #m_142535_}).</p>
 */
public class SouthMob extends Monster implements GeoEntity {

    /**
     * Constructor arguments run health, damage, armor, speed, boss flag, then ticks between
     * specials. The last three constants are the bosses.
     */
    public enum Kind {
        // normals
        FROST_CARRION(34, 6, 2, 0.32, false, 100),          // hunting beast
        HOARFANG(64, 9, 5, 0.33, false, 120),               // ice-toothed dire beast
        FROZEN_LEGIONNAIRE(46, 7, 9, 0.25, false, 120),     // spear ranks
        RIME_CAPTAIN(84, 11, 13, 0.26, false, 160),         // officer
        // bosses
        CARRION_QUEEN(520, 13, 8, 0.28, true, 100),         // frost mound queen
        FROZEN_GENERAL(760, 16, 14, 0.27, true, 100),       // risen commander
        SOUTHERN_TITAN(1024, 20, 16, 0.24, true, 110);      // apex winter guardian

        /**
         * Per-kind constants read by attributes(). Breath and slam also scale their damage from
         * the raw damage field, so buffs to the live attribute do not change those two abilities.
         */
        public final double health, damage, armor, speed;
        public final boolean boss;
        /** Ticks between special abilities. */
        final int moveEvery;

        Kind(double health, double damage, double armor, double speed, boolean boss, int moveEvery) {
            this.health = health;
            this.damage = damage;
            this.armor = armor;
            this.speed = speed;
            this.boss = boss;
            this.moveEvery = moveEvery;
        }

        /** Beast archetype; else commander/soldier. */
        public boolean beast() {
            // Only these three constants count as beasts. This choice drives the sound set, one
            // attribute value, howl's pack filter and rally's exclusion.
            return this == FROST_CARRION || this == HOARFANG || this == CARRION_QUEEN;
        }

        public AttributeSupplier.Builder attributes() {
            // Starts from Monster.m_33035_() and overrides six values. The fifth is 1.0 for
            // bosses, 0.1 for non-boss beasts and 0.4 otherwise, so HOARFANG gets 0.1 and
            // FROZEN_LEGIONNAIRE 0.4. The last is 48 for bosses and 32 otherwise.
            return Monster.m_33035_()
                    .m_22268_(Attributes.f_22276_, health)
                    .m_22268_(Attributes.f_22281_, damage)
                    .m_22268_(Attributes.f_22284_, armor)
                    .m_22268_(Attributes.f_22279_, speed)
                    .m_22268_(Attributes.f_22278_, boss ? 1.0 : (beast() ? 0.1 : 0.4))
                    .m_22268_(Attributes.f_22277_, boss ? 48.0 : 32.0);
        }
    }

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    /**
     * thenPlayAndHold keeps the final death pose instead of looping or falling back to idle while
     * the body remains.
     */
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("death");
    /**
     * Attack and special play once. They only run when triggered by name through the "action"
     * controller.
     */
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack");
    private static final RawAnimation SPECIAL = RawAnimation.begin().thenPlay("special");
    /** Called reinforcements carry this tag; they are no-loot minions. */
    public static final String CALLED = "shadowslave.south_called";

    /**
     * GeckoLib per-instance animation state, handed back by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final Kind kind;
    /** Ticks until the next special ability. */
    private int moveIn = 60;
    /**
     * Rotation counter for kinds with several abilities, post-incremented on each dispatch. It
     * advances even when the chosen ability aborts for range, so a HOARFANG whose lunge fails will
     * howl on its next attempt.
     */
    private int step = 0;

    public SouthMob(EntityType<? extends Monster> type, Level level, Kind kind) {
        super((EntityType) type, level);
        this.kind = kind;
        // Bosses get 200. Other kinds get 15 plus 8 per ordinal: FROST_CARRION 15, HOARFANG 23,
        // FROZEN_LEGIONNAIRE 31, RIME_CAPTAIN 39.
        this.f_21364_ = kind.boss ? 200 : 15 + kind.ordinal() * 8;
    }

    public Kind kind() {
        return this.kind;
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // The true flag makes the melee goal keep chasing the target even when it cannot see it.
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.15, true));
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        // An empty class array means no attacker type is exempt from retaliation.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, new Class[0]));
        // Players are targeted only when visible, because of the true flag.
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Player.class, true));
    }

    /** Bosses take no fall damage. */
    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // For bosses, the short-circuit returns false without ever calling super.
        return !this.kind.boss && super.m_142535_(distance, multiplier, source);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Every extra effect below is applied only when super reports that the hit landed.
        boolean hit = super.m_7327_(target);
        if (hit) {
            this.triggerAnim("action", "attack");
            if (target instanceof LivingEntity living) {
                // The f_19597_ effect lasts 40 ticks, with amplifier 1 for bosses and 0 for
                // others.
                living.m_147207_(new MobEffectInstance(MobEffects.f_19597_,
                        40, this.kind.boss ? 1 : 0), this);
                // add freezing ticks, capped at the full-freeze threshold
                living.m_146917_(Math.min(living.m_146891_(),
                        living.m_146888_() + 40));
            }
            // Cold is raised only for server players inside the quadrant: by 3 per normal hit and
            // 8 per boss hit, added to the current Cold.chill value.
            if (target instanceof ServerPlayer sp && SouthernQuadrant.in(sp)) {
                Cold.set(sp, Cold.chill(sp) + (this.kind.boss ? 8 : 3));
            }
        }
        return hit;
    }

    @Override
    public boolean m_6126_() {
        // Returns false for every kind.
        return false;
    }

    @Override
    public boolean m_142079_() {
        // Returns false for every kind.
        return false;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Abilities run only in a ServerLevel. Elsewhere only the inherited behaviour runs.
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity target = this.m_5448_();
        // The countdown is decremented only while a target exists, so it pauses when the mob has
        // none. The initial 60 means the first ability fires on the 60th call that has a target.
        if (target == null || --this.moveIn > 0) {
            return;
        }
        // Reset happens before the ability runs, so an ability that aborts can overwrite it with
        // 20 to retry sooner.
        this.moveIn = this.kind.moveEvery;
        // For example, FROZEN_GENERAL cycles step 0 slam radius 7, step 1 spear, step 2 call
        // legionnaires up to 3, then repeats from slam.
        switch (this.kind) {
            case FROST_CARRION -> this.lunge(level, target);
            case HOARFANG -> {
                if (this.step++ % 2 == 0) {
                    this.lunge(level, target);
                } else {
                    this.howl(level, target);
                }
            }
            case FROZEN_LEGIONNAIRE -> this.spear(level, target);
            case RIME_CAPTAIN -> {
                if (this.step++ % 2 == 0) {
                    this.spear(level, target);
                } else {
                    this.rally(level);
                }
            }
            case CARRION_QUEEN -> {
                switch (this.step++ % 3) {
                    case 0 -> this.breath(level, target);
                    case 1 -> this.lunge(level, target);
                    default -> this.call(level, target, ModEntities.FROST_CARRION.get(), 3);
                }
            }
            case FROZEN_GENERAL -> {
                switch (this.step++ % 3) {
                    case 0 -> this.slam(level, 7);
                    case 1 -> this.spear(level, target);
                    default -> this.call(level, target, ModEntities.FROZEN_LEGIONNAIRE.get(), 3);
                }
            }
            case SOUTHERN_TITAN -> {
                switch (this.step++ % 4) {
                    case 0 -> this.slam(level, 10);
                    case 1 -> this.whiteout(level);
                    case 2 -> this.breath(level, target);
                    // On its fourth step the titan flips a coin between HOARFANG and RIME_CAPTAIN
                    // reinforcements, with a cap of 4.
                    default -> this.call(level, target,
                            this.f_19796_.m_188499_()
                                    ? ModEntities.HOARFANG.get() : ModEntities.RIME_CAPTAIN.get(), 4);
                }
            }
        }
    }

    // === abilities =============================================================

    private void lunge(ServerLevel level, LivingEntity target) {
        // Values below 9 or above 196 abort the lunge and schedule a retry after 20 ticks instead
        // of the full period.
        double d = this.m_20280_(target);
        if (d < 9.0 || d > 196.0) {
            this.moveIn = 20;
            return;
        }
        this.triggerAnim("action", "special");
        Vec3 to = target.m_20182_().m_82546_(this.m_20182_()).m_82541_();
        // The horizontal push is the target-relative x and z scaled by 1.3, with a fixed vertical
        // 0.4. The f_19864_ flag on the next line is set along with it.
        this.m_20334_(to.f_82479_ * 1.3, 0.4, to.f_82481_ * 1.3);
        this.f_19864_ = true;
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_12619_,
                SoundSource.HOSTILE, 1.2F, 0.5F);
        level.m_8767_(ParticleTypes.f_175821_, this.m_20185_(),
                this.m_20186_() + 0.5, this.m_20189_(), 16, 0.4, 0.3, 0.4, 0.05);
    }

    /** The pack hears: nearby beasts take the howler's target. */
    private void howl(ServerLevel level, LivingEntity target) {
        this.triggerAnim("action", "special");
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_12620_,
                SoundSource.HOSTILE, 2.0F, 0.6F);
        // Gathers beasts within a box grown by 32, excluding the howler itself. There is no boss
        // filter, so a CARRION_QUEEN nearby is also given the target.
        List<SouthMob> pack = level.m_6443_(SouthMob.class,
                this.m_20191_().m_82400_(32.0),
                x -> x != this && x.kind.beast());
        for (SouthMob m : pack) {
            m.m_6710_(target);
        }
    }

    /** A ranged spear throw that connects at once (no projectile entity needed). */
    private void spear(ServerLevel level, LivingEntity target) {
        double d = this.m_20280_(target);
        // Requires a value between 16 and 400 and a true m_142582_ check. Otherwise it retries
        // after 20 ticks.
        if (d < 16.0 || d > 400.0 || !this.m_142582_(target)) {
            this.moveIn = 20;
            return;
        }
        this.triggerAnim("action", "special");
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_12520_,
                SoundSource.HOSTILE, 1.5F, 0.6F);
        // a thrown line through the air
        Vec3 from = this.m_20182_().m_82520_(0, this.m_20206_() * 0.7, 0);
        Vec3 to = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        // Fifteen particles at fractions 0, 1/14 … 1, running from 0.7 of the caster's height to
        // the middle of the target.
        for (int i = 0; i <= 14; i++) {
            Vec3 p = from.m_165921_(to, i / 14.0);
            level.m_8767_(ParticleTypes.f_175821_, p.f_82479_, p.f_82480_,
                    p.f_82481_, 1, 0, 0, 0, 0.0);
        }
        // Damage is 0.8 times the current attribute value, so it includes any attribute modifiers.
        // For a FROZEN_LEGIONNAIRE with no modifiers that is 5.6.
        target.m_6469_(this.m_269291_().m_269333_(this),
                (float) this.m_21133_(Attributes.f_22281_) * 0.8F);
        // Lasts 60 ticks at amplifier 1, stronger than the melee version.
        target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 1), this);
    }

    /** An officer's order steadies the non-beasts nearby: resistance and speed. */
    private void rally(ServerLevel level) {
        this.triggerAnim("action", "special");
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_11869_,
                SoundSource.HOSTILE, 1.5F, 1.4F);
        // The filter does not exclude the caster, so the captain buffs itself. Bosses that are not
        // beasts in the 16 box are buffed too.
        List<SouthMob> crew = level.m_6443_(SouthMob.class,
                this.m_20191_().m_82400_(16.0), x -> !x.kind.beast());
        for (SouthMob m : crew) {
            // Both effects last 160 ticks at amplifier 0.
            m.m_147207_(new MobEffectInstance(MobEffects.f_19606_, 160, 0), this);
            m.m_147207_(new MobEffectInstance(MobEffects.f_19596_, 160, 0), this);
        }
    }

    /** A cone of drifting frost toward the target. */
    private void breath(ServerLevel level, LivingEntity target) {
        // Above 144 the breath aborts with a 20-tick retry. Unlike lunge and spear, there is no
        // lower bound.
        if (this.m_20280_(target) > 144.0) {
            this.moveIn = 20;
            return;
        }
        this.triggerAnim("action", "special");
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_144204_,
                SoundSource.HOSTILE, 3.0F, 0.4F);
        // The direction is flattened to the horizontal plane, so the cone ignores height
        // differences.
        Vec3 look = target.m_20182_().m_82546_(this.m_20182_())
                .m_82542_(1, 0, 1).m_82541_();
        // growing frost mist along the breath line
        for (int i = 1; i <= 10; i++) {
            // Points sit 1 to 10 units along the line at height 1.2. Horizontal spread grows as
            // 0.1 per step, from 0.1 to 1.0.
            Vec3 p = this.m_20182_().m_82520_(0, 1.2, 0).m_82549_(look.m_82490_(i));
            level.m_8767_(ParticleTypes.f_175821_, p.f_82479_, p.f_82480_,
                    p.f_82481_, 6, 0.3 * i / 3.0, 0.3, 0.3 * i / 3.0, 0.02);
        }
        // Candidates are players within a box grown by 12 that fail m_5833_. Non-player entities
        // are never hit.
        List<LivingEntity> hit = level.m_6443_(LivingEntity.class,
                this.m_20191_().m_82400_(12.0),
                x -> x instanceof Player && !x.m_5833_());
        for (LivingEntity e : hit) {
            Vec3 to = e.m_20182_().m_82546_(this.m_20182_()).m_82542_(1, 0, 1);
            // A near-zero horizontal offset cannot be normalised, so it is skipped. The 0.6 dot
            // threshold hits a player straight ahead (dot 1.0) and skips one 60 degrees off (dot
            // 0.5).
            if (to.m_82556_() < 0.01 || to.m_82541_().m_82526_(look) < 0.6) {
                continue; // more than ~53 degrees off the breath line
            }
            // Damage is 0.6 times the kind's base damage: 7.8 for CARRION_QUEEN and 12 for
            // SOUTHERN_TITAN.
            e.m_6469_(this.m_269291_().m_269109_(), (float) this.kind.damage * 0.6F);
            // Sets the freeze ticks straight to the m_146891_ value, rather than adding 40 as
            // melee does.
            e.m_146917_(e.m_146891_());
            if (e instanceof ServerPlayer sp && SouthernQuadrant.in(sp)) {
                // A much larger cold increase than a melee hit, again only for server players in
                // the quadrant.
                Cold.set(sp, Cold.chill(sp) + 25);
            }
        }
    }

    /** A stamping quake: frost cracks from beneath, hurling players away. */
    private void slam(ServerLevel level, int r) {
        this.triggerAnim("action", "special");
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_11983_,
                SoundSource.HOSTILE, 3.0F, 0.4F);
        level.m_8767_(ParticleTypes.f_175821_, this.m_20185_(),
                this.m_20186_() + 0.5, this.m_20189_(), 80, r / 2.0, 0.3, r / 2.0, 0.1);
        // Targets players inside the r-grown box who fail both m_5833_ and m_7500_. FROZEN_GENERAL
        // passes r = 7 and the titan r = 10.
        List<Player> hit = level.m_6443_(Player.class, this.m_20191_().m_82400_(r),
                x -> !x.m_5833_() && !x.m_7500_());
        for (Player p : hit) {
            // Damage is 0.75 times the base damage: 12 for the general and 15 for the titan.
            p.m_6469_(this.m_269291_().m_269333_(this), (float) this.kind.damage * 0.75F);
            Vec3 away = p.m_20182_().m_82546_(this.m_20182_())
                    .m_82542_(1, 0, 1);
            // A player standing on the caster's exact horizontal spot gets a fixed +x direction,
            // because a zero vector has no direction.
            away = away.m_82556_() < 0.01 ? new Vec3(1, 0, 0) : away.m_82541_();
            // Adds a horizontal 1.3 push plus 0.6 upward. The flag on the next line is set
            // together with it.
            p.m_5997_(away.f_82479_ * 1.3, 0.6, away.f_82481_ * 1.3);
            p.f_19864_ = true;
        }
    }

    /** A white-out: blindness, thick blowing snow, and the freezing within. */
    private void whiteout(ServerLevel level) {
        this.triggerAnim("action", "special");
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_11886_,
                SoundSource.HOSTILE, 3.0F, 0.3F);
        // Only server players within the 24-grown box who fail m_5833_ and m_7500_ are affected.
        List<ServerPlayer> hit = level.m_6443_(ServerPlayer.class,
                this.m_20191_().m_82400_(24.0), x -> !x.m_5833_() && !x.m_7500_());
        for (ServerPlayer p : hit) {
            p.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 80, 0), this);
            // This overload takes the player as its first argument, so the thick snow is sent to
            // each affected player individually.
            level.m_8624_(p, ParticleTypes.f_175821_, true, p.m_20185_(),
                    p.m_20186_() + 1.5, p.m_20189_(), 200, 3.0, 2.0, 3.0, 0.4);
            if (SouthernQuadrant.in(p)) {
                // The largest single cold increase of any ability.
                Cold.set(p, Cold.chill(p) + 30);
            }
        }
    }

    /** Summon minions around the caster (capped by the called minions already present). */
    private void call(ServerLevel level, LivingEntity target, EntityType<SouthMob> type, int cap) {
        this.triggerAnim("action", "special");
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_12616_,
                SoundSource.HOSTILE, 1.5F, 0.5F);
        // Counts living CALLED mobs of any kind in the 24 box, not only the type being summoned,
        // so mixed reinforcements share one cap.
        int have = level.m_6443_(SouthMob.class, this.m_20191_().m_82400_(24.0),
                mob -> mob != this && mob.m_6084_()
                        && mob.m_19880_().contains(CALLED)).size();
        // Spawns at most two per call and never beyond the cap. With cap 3: have 0 spawns 2, have
        // 2 spawns 1, have 3 spawns none.
        for (int i = have; i < Math.min(cap, have + 2); i++) {
            SouthMob m = type.m_20615_(level);
            // A failed creation skips that slot without retrying, so fewer minions may appear.
            if (m == null) {
                continue;
            }
            // The offset is a random whole number from -4 to 4 on x and z, at the caster's own
            // block height.
            BlockPos at = this.m_20183_().m_7918_(
                    this.f_19796_.m_188503_(9) - 4, 0, this.f_19796_.m_188503_(9) - 4);
            m.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
                    0, 0);
            m.m_6710_(target);
            // The tag must be added before m_7967_ so the new mob is counted on later calls and
            // denied loot.
            m.m_20049_(CALLED);
            m.m_20049_("shadowslave_south_mob");
            level.m_7967_(m);
            level.m_8767_(ParticleTypes.f_175821_, m.m_20185_(),
                    m.m_20186_() + 1.0, m.m_20189_(), 30, 0.4, 0.8, 0.4, 0.05);
        }
    }

    /** Called reinforcements are no-loot minions: no drops, no experience. */
    @Override
    protected boolean m_6125_() {
        // Called minions return false immediately, whatever super would answer.
        return !this.m_19880_().contains(CALLED) && super.m_6125_();
    }

    @Override
    public boolean m_6149_() {
        // Same rule as above, applied to this second inherited check.
        return !this.m_19880_().contains(CALLED) && super.m_6149_();
    }

    // === sounds ================================================================

    @Nullable
    protected SoundEvent m_7515_() {
        // Beasts and non-beasts draw from two separate sound sets, here and in the next two
        // methods.
        return this.kind.beast() ? SoundEvents.f_12619_ : SoundEvents.f_12451_;
    }

    protected SoundEvent m_7975_(DamageSource source) {
        return this.kind.beast() ? SoundEvents.f_12621_ : SoundEvents.f_12453_;
    }

    protected SoundEvent m_5592_() {
        return this.kind.beast() ? SoundEvents.f_12618_ : SoundEvents.f_12452_;
    }

    @Override
    protected float m_6121_() {
        // Bosses return 2.0 and others 1.0.
        return this.kind.boss ? 2.0F : 1.0F;
    }

    @Override
    public float m_6100_() {
        // Bosses use a fixed 0.55 instead of the inherited value.
        return this.kind.boss ? 0.55F : super.m_6100_();
    }

    // === animation =============================================================

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Uses a 5-tick blend. The death clip takes priority over walk and idle once m_21224_ is
        // true.
        controllers.add(new AnimationController<>(this, "move", 5, state -> {
            if (this.m_21224_()) {
                return state.setAndContinue(DEATH);
            }
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
        // The handler always returns STOP, so this controller plays only what triggerAnim starts.
        // The names "attack" and "special" must match the strings passed in m_7327_ and in every
        // ability.
        controllers.add(new AnimationController<>(this, "action", 0,
                state -> PlayState.STOP)
                .triggerableAnim("attack", ATTACK)
                .triggerableAnim("special", SPECIAL));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    /** Whether the mob is one of the Southern creatures. */
    public static boolean isSouthKind(Mob mob) {
        // Also true for any subclass of SouthMob.
        return mob instanceof SouthMob;
    }
}
