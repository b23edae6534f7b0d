/*
 * Provides the shared boss behavior for the strain titans: animation controllers, combat and
 * targeting goals, a boss bar, health scaled by nearby players at spawn, a one-time last phase at
 * half health, periodic special attacks and strain drops. Each server AI step refreshes the bar
 * every 20 ticks and emits dust every 8. It then checks the half-health threshold, counts down
 * specialIn while a live target exists, calls the subclass's special() and uses its return value
 * as the next countdown, and finally calls titanTick. Subclasses supply strain(), baseHealth(),
 * special() and lastPhase(), and they share the protected lastPhase and specialIn fields.
 */
package com.talnolix.kaiju;

import com.talnolix.aspect.behavior.GodIncarnate;
import com.talnolix.config.SoulConfig;
import com.talnolix.entity.AtomicSovereign;
import com.talnolix.entity.GMutant;
import com.talnolix.registry.ModEntities;
import com.talnolix.registry.ModItems;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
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
 * Shared base for the cell titans. Each shows a boss bar to nearby players, fires a
 * special attack on a cooldown while it has a target, enters a one-time last phase at
 * half health, and drops its strain's Mutation Cells on death.
 */
public abstract class CellTitan extends Monster implements GeoEntity {

    /**
     * Boss bar radius in blocks, used by updateBar to add and drop players.
     */
    static final double BAR_RANGE = 64;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("death");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack");
    private static final RawAnimation SPECIAL = RawAnimation.begin().thenPlay("special");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Named from the entity type's translation key. Players are added and removed by updateBar and
     * all cleared on removal.
     */
    protected final ServerBossEvent bar;
    protected boolean lastPhase;
    /**
     * Ticks until the next special. The first fires 80 ticks after creation, and the countdown
     * only advances while a live target exists. It is not saved, so a reloaded titan starts again
     * at 80.
     */
    protected int specialIn = 80;

    protected CellTitan(EntityType<? extends Monster> type, Level level, BossEvent.BossBarColor color) {
        super(type, level);
        this.bar = new ServerBossEvent(Component.m_237115_(type.m_20675_()),
                color, BossEvent.BossBarOverlay.NOTCHED_10);
        // Experience reward on death.
        this.f_21364_ = 400;
        m_21530_(); // never despawns
    }

    /** The strain this titan belongs to. */
    public abstract CellStrain strain();
    /**
     * Config-driven base max health, multiplied by the party factor in scaleHealth.
     */
    protected abstract int baseHealth();
    /** Fire the species' signature attack; return the cooldown in ticks. */
    protected abstract int special(ServerLevel level, @Nullable LivingEntity target);
    /** One-shot escalation at 50% health. */
    protected abstract void lastPhase(ServerLevel level);
    /** Species-only per-tick behavior (e.g. the Hydra's last-phase storm); server side. */
    protected void titanTick(ServerLevel level) {}

    /**
     * Besides the four parameters, the builder fixes three more attributes at 4, 1 and 64 for
     * every titan.
     */
    public static AttributeSupplier.Builder titanAttributes(
            double health, double damage, double armor, double speed) {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, health).m_22268_(Attributes.f_22281_, damage)
                .m_22268_(Attributes.f_22284_, armor).m_22268_(Attributes.f_22285_, 4)
                .m_22268_(Attributes.f_22279_, speed).m_22268_(Attributes.f_22278_, 1)
                .m_22268_(Attributes.f_22277_, 64);
    }

    /** Entity type for a strain; G and BIO both use the Verdant Leviathan. */
    public static EntityType<? extends CellTitan> typeOf(CellStrain strain) {
        // Any strain other than KG and D, that is G and BIO, reaches the default branch.
        return switch (strain) {
            case KG -> ModEntities.AURUM_HYDRA.get();
            case D -> ModEntities.CRIMSON_RUINATOR.get();
            default -> ModEntities.VERDANT_LEVIATHAN.get();
        };
    }

    @Override
    protected void m_8099_() {
        // Lower numbers take precedence: floating first, then melee that keeps chasing an unseen
        // target, with strolling and looking around only when nothing higher is running.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0, true));
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.6));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 32));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        // Retaliates against attackers, but the listed classes are ignored, so hits from
        // G-mutants, other titans or the Atomic Sovereign do not make them targets.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, GMutant.class, CellTitan.class, AtomicSovereign.class));
        // Never pick a GodIncarnate player as a target.
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                e -> !(e instanceof ServerPlayer sp && GodIncarnate.is(sp))));
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // Never attack G-mutants, other titans or the Atomic Sovereign.
        if (target instanceof GMutant || target instanceof CellTitan || target instanceof AtomicSovereign) return false;
        // All other targets go through the inherited check.
        return super.m_6779_(target);
    }

    /** Scale max health by the number of players within 64 blocks (capped at 2048) and refill health. */
    void scaleHealth(ServerLevelAccessor level) {
        // Counts every server player in the 64-block box, including spectators and creative
        // players, unlike fighters().
        int players = level.m_45976_(ServerPlayer.class, m_20191_().m_82400_(64)).size();
        // Each player beyond the first adds the configured fraction of base health. With base 700,
        // a factor of 0.5 and 3 players, this gives 700*(1+0.5*2)=1400; zero or one player leaves
        // base health.
        double hp = baseHealth() * (1 + SoulConfig.SOVEREIGN_PARTY_HEALTH.get() * Math.max(0, players - 1));
        // Caps max health at 2048, then fills current health to the new maximum so the titan
        // starts full.
        this.m_21051_(Attributes.f_22276_).m_22100_(Math.min(2048, hp));
        this.m_21153_(this.m_21233_());
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType reason, @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        SpawnGroupData out = super.m_6518_(level, difficulty, reason, data, tag);
        // Runs after the inherited spawn setup, so the scaled health overrides whatever that set,
        // using the players present at spawn time.
        scaleHealth(level);
        return out;
    }

    /** Rise effect: special animation, a roar and a burst of strain dust; no damage. */
    public void rise(ServerLevel level) {
        // Plays the one-shot special animation on the "action" controller registered in
        // registerControllers.
        this.triggerAnim("action", "special");
        level.m_5594_(null, m_20183_(), SoundEvents.f_11894_, SoundSource.HOSTILE, 4f, 0.6f);
        // Spawns 80 dust particles spread over the body's width and half its height, at zero
        // speed.
        level.m_8767_(strain().dust, m_20185_(), m_20186_() + m_20206_() / 2f, m_20189_(),
                80, m_20205_(), m_20206_() / 2f, m_20205_(), 0);
    }

    /**
     * Absorb a living G-mutant: heals a twentieth of the titan's max health and removes the mutant.
     */
    public void absorb(GMutant m) {
        // Runs on the server only, and a mutant that is no longer alive gives nothing, so the same
        // mutant cannot heal the titan twice.
        if (!(m_9236_() instanceof ServerLevel level) || !m.m_6084_()) return;
        // Heals 5% of max health, e.g. 35 for a 700-health titan.
        this.m_5634_(this.m_21233_() / 20f);
        level.m_8767_(strain().dust, m.m_20185_(), m.m_20186_() + 0.5, m.m_20189_(), 20, 0.4, 0.4, 0.4, 0);
        level.m_5594_(null, m.m_20183_(), SoundEvents.f_12388_, SoundSource.HOSTILE, 1.5f, 0.5f);
        // Removes the mutant without a death, so no death handling or drops occur for it.
        m.m_146870_();
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The attack animation plays only when the hit lands.
        boolean hit = super.m_7327_(target);
        if (hit) this.triggerAnim("action", "attack");
        return hit;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        // Bar membership and progress refresh once a second rather than every tick.
        if (f_19797_ % 20 == 0) updateBar(level);
        if (f_19797_ % 8 == 0) { // ambient strain haze
            level.m_8767_(strain().dust, m_20185_(), m_20186_() + m_20206_() * 0.6, m_20189_(),
                    2, m_20205_() * 0.4, m_20206_() * 0.3, m_20205_() * 0.4, 0);
        }
        // Checked every step. The flag makes the phase one-shot and is saved, so a reloaded titan
        // below half health does not fire it again. Healing back above half leaves it set.
        if (!lastPhase && m_21223_() <= m_21233_() / 2f) {
            lastPhase = true;
            this.triggerAnim("action", "special");
            lastPhase(level);
        }
        LivingEntity target = m_5448_();
        // Pre-decrements only while a live target exists, so the countdown pauses without one. At
        // 0, special() fires and its return value restarts the countdown, e.g. 100 for the Hydra.
        if (target != null && target.m_6084_() && --specialIn <= 0) {
            this.triggerAnim("action", "special");
            specialIn = special(level, target);
        }
        // Runs every server step whether or not there is a target, after the last-phase check, so
        // a phase entered this step already counts.
        titanTick(level);
    }

    /** Living players in range, excluding spectators and creative players. */
    protected List<ServerPlayer> fighters(ServerLevel level, double range) {
        // Excludes dead, spectator and creative players, so specials and shouts skip them.
        return level.m_6443_(ServerPlayer.class, m_20191_().m_82400_(range),
                p -> p.m_6084_() && !p.m_5833_() && !p.m_7500_());
    }

    protected Vec3 headPos() {
        // Returns the point 0.6 body widths ahead along the look direction, raised to 85% of the
        // height; a width of 4 and height of 8 gives 2.4 ahead and 6.8 up.
        return m_20182_().m_82549_(m_20154_().m_82490_(m_20205_() * 0.6)).m_82520_(0, m_20206_() * 0.85, 0);
    }

    private void updateBar(ServerLevel level) {
        List<ServerPlayer> near = level.m_45976_(ServerPlayer.class, m_20191_().m_82400_(BAR_RANGE));
        // Iterates a copy because removing players changes the bar's own set. Players outside the
        // box are dropped before the near ones are added again.
        for (ServerPlayer p : List.copyOf(bar.m_8324_())) if (!near.contains(p)) bar.m_6539_(p);
        for (ServerPlayer p : near) bar.m_6543_(p);
        // Progress is current over max health, from 0 to 1.
        bar.m_142711_(m_21223_() / m_21233_());
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        // Drops the player from the bar when they stop tracking the titan; updateBar adds them
        // back within a second if they are still in range.
        bar.m_6539_(player);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Clears every player from the bar before removal so none keeps a stale bar.
        bar.m_7706_();
        super.m_142687_(reason);
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        super.m_7472_(source, looting, recentlyHit);
        // Adds 3 to 5 strain cells, since nextInt(3) gives 0 to 2, plus fixed counts of two shard
        // items, on top of the inherited drops.
        m_19983_(new ItemStack(strain().item(), 3 + this.f_19796_.m_188503_(3)));
        m_19983_(new ItemStack(ModItems.FALLEN_SOUL_SHARD.get(), 2));
        m_19983_(new ItemStack(ModItems.AWAKENED_SOUL_SHARD.get(), 4));
    }

    @Override // corpse is removed after 3 seconds
    protected void m_6153_() {
        ++this.f_20919_;
        // Only the server removes the corpse after 60 death ticks (3 seconds), sending entity
        // event 60 to clients first; the removal check stops it from repeating.
        if (this.f_20919_ >= 60 && !this.m_9236_().f_46443_ && !this.m_213877_()) {
            this.m_9236_().m_7605_(this, (byte) 60);
            this.m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    @Override // never despawns at a distance
    public boolean m_6785_(double distance) { return false; }
    @Override
    protected boolean m_8028_() { return false; }
    @Override
    public AABB m_6921_() {
        // Widened culling box so the large model isn't culled early.
        return m_20191_().m_82377_(10, 2, 10);
    }
    @Override // no fall damage
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12363_; }
    @Override public float m_6100_() { return 0.5f; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12360_; }
    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_11891_; }
    @Override
    protected float m_6121_() { return 3.0f; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only the last-phase flag is saved here; specialIn resets, and bar players are rebuilt by
        // updateBar.
        tag.m_128379_("LastPhase", lastPhase);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        lastPhase = tag.m_128471_("LastPhase");
        // When loaded with a custom name, the bar shows it instead of the type name.
        if (m_8077_()) bar.m_6456_(m_5446_()); // show the custom name on the boss bar
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // "move" blends over 4 ticks: once dead it holds the death animation; otherwise it loops
        // walk or idle depending on movement.
        controllers.add(new AnimationController<>(this, "move", 4, state -> {
            if (m_21224_()) return state.setAndContinue(DEATH);
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
        // "action" stops by default and only plays animations triggered by name, here "attack" and
        // "special".
        controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("attack", ATTACK)
                .triggerableAnim("special", SPECIAL));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    /** Draws a particle beam in the strain's dust. */
    protected static void beam(ServerLevel level, Vec3 from, Vec3 to, CellStrain strain) {
        // Draws the line through AtomicSovereign's line helper using the strain's dust.
        AtomicSovereign.line(level, from, to, strain.dust);
    }

    /** Action-bar message in the strain's color to fighters within 64 blocks. */
    protected void shoutTo(ServerLevel level, String key) {
        for (ServerPlayer p : fighters(level, 64)) {
            p.m_5661_(Component.m_237115_(key)
                    .m_130938_(s -> s.m_178520_(strain().color)), true);
        }
    }

    /** Line-of-sight check. */
    static boolean visible(LivingEntity from, LivingEntity to) {
        return from.m_142582_(to);
    }

    /** A single particle puff above the entity; no sound. */
    protected static void puff(ServerLevel level, LivingEntity at) {
        // Count 1 with zero spread and speed puts exactly one particle one block above the
        // entity's feet.
        level.m_8767_(ParticleTypes.f_123813_, at.m_20185_(), at.m_20186_() + 1, at.m_20189_(), 1, 0, 0, 0, 0);
    }
}
