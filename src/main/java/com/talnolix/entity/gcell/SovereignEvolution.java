package com.talnolix.entity.gcell;

import com.talnolix.config.SoulConfig;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * ════════════════════════════════════════════════════════════════════════
 *  THE ATOMIC SOVEREIGN — evolution core
 * ════════════════════════════════════════════════════════════════════════
 *
 * Drives the Sovereign progression for a {@code Mob}: an age clock, molting
 * into the next {@link SovereignStage}, and applying that stage's stats,
 * size and animations.
 *
 * Stage-specific attacks and incoming-damage handling live in
 * {@link SovereignStageAttacks}.
 * ════════════════════════════════════════════════════════════════════════
 */
public class SovereignEvolution {

    // ─── tuning ───────────────────────────────────────────────────────

    /**
     * The clock keeps running while the chunk is unloaded; every catch-up
     * is capped at 7 days below.
     */
    public static final boolean COUNT_WHILE_UNLOADED = true;
    /** How long a molt takes, in ticks. */
    public static final int MOLT_TICKS = 100;
    public static final float MOLT_DAMAGE_TAKEN = 1.5f;
    public static final float MOLT_BREAK_FRACTION = 0.20f;
    /** How far the clock is set back when a molt is broken by damage. */
    public static final long MOLT_BREAK_SETBACK = 6000;
    /** Ticks added to the clock per absorbed mutant, only below MOUND. */
    public static final long ABSORB_BONUS = 1200; // 60 seconds
    /** Max-health bonus for each nearby player past the first. */
    public static final double PER_EXTRA_PLAYER = 0.25;
    /** Fraction of max health restored when a molt finishes. */
    public static final float MOLT_HEAL = 0.25f;

    // ─── state ────────────────────────────────────────────────────────

    private final Mob mob;
    private final EvolvingSovereign self;
    private final Map<Attribute, Double> defaults = new HashMap<>();
    private final SovereignStageAttacks attacks;
    private long aliveTicks;
    private long lastGameTime;
    private int moltTicks;
    private float moltDamage;
    private boolean applied;
    private int lastHurtTick = -1000;
    // Scales incoming damage when the 1024 health cap clips the
    // party-scaled max health.
    private float damageScale = 1f;

    public <T extends Mob & EvolvingSovereign> SovereignEvolution(T mob) {
        this.mob = mob;
        this.self = (EvolvingSovereign) mob;
        // The base values are captured once, before any stage overwrites them, so that KEEP stages
        // can restore them later.
        for (var attribute : new Attribute[]{
                Attributes.f_22276_, Attributes.f_22284_, Attributes.f_22281_,
                Attributes.f_22279_, Attributes.f_22278_}) {
            var inst = mob.m_21051_(attribute);
            if (inst != null) defaults.put(attribute, inst.m_22115_());
        }
        this.attacks = new SovereignStageAttacks(mob, this);
    }

    public Mob mob() {
        return mob;
    }

    // ─── queries ──────────────────────────────────────────────────────

    public SovereignStage stage() {
        return SovereignStage.of(self.sovereignStage());
    }

    public boolean isMolting() {
        return moltTicks > 0;
    }

    /** Only at a stage with titan attacks, and never while molting. */
    public boolean titanAttacksAllowed() {
        return stage().titanAttacks && !isMolting();
    }

    public long aliveTicks() {
        return aliveTicks;
    }

    int ticksSinceHurt() {
        return mob.f_19797_ - lastHurtTick;
    }

    /**
     * Hitbox per stage, given directly in blocks. Stages without a size
     * keep the registered dimensions.
     */
    public EntityDimensions dimensions(EntityDimensions registered) {
        SovereignStage current = stage();
        if (current.width <= 0) return registered;
        return EntityDimensions.m_20395_(current.width, current.height);
    }

    // ─── the loop ─────────────────────────────────────────────────────

    public void tick() {
        if (!(mob.m_9236_() instanceof ServerLevel level) || !mob.m_6084_()) return;

        long now = level.m_46467_();
        // On the first tick (lastGameTime 0), or when the world clock goes back or stands still,
        // the age advances by exactly one tick.
        if (lastGameTime <= 0 || now <= lastGameTime) {
            aliveTicks += 1;
        } else {
            // Catch-up after being unloaded, capped at 7 days.
            aliveTicks += Math.min(now - lastGameTime, 7L * 24000);
        }
        lastGameTime = now;

        if (!applied) {
            applyStage(level, stage(), false);
            applied = true;
        }

        if (moltTicks > 0) {
            tickMolt(level);
            return; // no attacks while molting
        }

        SovereignStage cur = stage();
        // The age is compared against the stored stage, not recomputed from it. An age two stages
        // ahead still molts only one stage at a time, one molt after another.
        if (!cur.isFinal() && SovereignStage.forAge(aliveTicks).ordinal() > cur.ordinal()) {
            startMolt(level);
            return;
        }

        attacks.tick(level, cur);
    }

    // ─── molting ──────────────────────────────────────────────────────

    private void startMolt(ServerLevel level) {
        moltTicks = MOLT_TICKS;
        moltDamage = 0;
        mob.m_21573_().m_26573_();
        play("molt");
        level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                SoundEvents.f_215762_, SoundSource.HOSTILE, 4f, 0.5f);
        tell(level, 96, Component.m_237115_("message.shadowslave.sovereign.molting")
                .m_130940_(ChatFormatting.DARK_PURPLE));
    }

    private void tickMolt(ServerLevel level) {
        moltTicks--;
        mob.m_21573_().m_26573_();
        // Horizontal motion is zeroed and upward motion dropped, so the mob only stays put or
        // falls while molting.
        mob.m_20334_(0, Math.min(0, mob.m_20184_().f_82480_), 0);

        if (moltTicks % 5 == 0) {
            AABB bb = mob.m_20191_();
            // Shedding particles around the body and at its feet.
            level.m_8767_(ParticleTypes.f_175833_,
                    mob.m_20185_(), bb.f_82289_ + bb.m_82376_() / 2, mob.m_20189_(),
                    12, bb.m_82362_() / 2, bb.m_82376_() / 2, bb.m_82385_() / 2, 0.02);
            level.m_8767_(ParticleTypes.f_123755_,
                    mob.m_20185_(), bb.f_82289_ + 0.3, mob.m_20189_(),
                    4, bb.m_82362_() / 2, 0.2, bb.m_82385_() / 2, 0.01);
        }
        if (moltTicks % 20 == 0) {
            level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                    SoundEvents.f_215762_, SoundSource.HOSTILE, 4f,
                    0.5f + (MOLT_TICKS - moltTicks) / 200f);
        }

        if (moltTicks == 0) finishMolt(level);
    }

    private void finishMolt(ServerLevel level) {
        SovereignStage next = stage().next();
        // The stage is stored before applyStage, because applyStage and the size refresh read the
        // new stage.
        self.setSovereignStage(next.number());
        applyStage(level, next, true);

        // New stage, new size.
        mob.m_6210_();
        clearRoom(level);
        play("roar");

        AABB bb = mob.m_20191_();
        level.m_8767_(ParticleTypes.f_123812_,
                mob.m_20185_(), bb.f_82289_ + bb.m_82376_() / 2, mob.m_20189_(), 1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123799_,
                mob.m_20185_(), bb.f_82289_ + bb.m_82376_() / 2, mob.m_20189_(),
                80, bb.m_82362_() / 2, bb.m_82376_() / 2, bb.m_82385_() / 2, 0.05);
        level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                next.number() >= 6 ? SoundEvents.f_11894_ : SoundEvents.f_12363_,
                SoundSource.HOSTILE, 6f, next.number() >= 5 ? 0.6f : 1f);

        Component form = Component.m_237115_(next.langKey());
        tell(level, 128, Component.m_237110_("message.shadowslave.sovereign.evolved", form)
                .m_130940_(ChatFormatting.RED));
        if (next.isFinal() && level.m_7654_() != null) {
            // Server-wide announcement, position rounded to 50 blocks.
            var pos = mob.m_20183_();
            level.m_7654_().m_6846_().m_240416_(
                    Component.m_237110_("message.shadowslave.sovereign.final", pos.m_123341_() / 50 * 50, pos.m_123343_() / 50 * 50)
                            .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
        }

        self.onSovereignStageChanged(next);
    }

    // ─── interception ─────────────────────────────────────────────────

    /** Absorbing a mutant advances the clock, but only below MOUND. */
    public void onAbsorbMutant() {
        if (stage().ordinal() < SovereignStage.MOUND.ordinal()) {
            aliveTicks += ABSORB_BONUS;
        }
    }

    /**
     * Incoming damage, passed through {@link SovereignStageAttacks} and
     * the health-cap scale.
     *
     * While molting, damage is multiplied by 1.5, and taking 20% of max
     * health in total breaks the molt.
     */
    public float onHurt(DamageSource source, float amount) {
        if (mob.m_9236_().f_46443_ || amount <= 0) return amount;

        lastHurtTick = mob.f_19797_;
        // The stage modifier is applied first and the health-cap scale second. The molt multiplier
        // below then acts on the already scaled amount.
        float out = attacks.modifyIncoming(source, amount, stage()) * damageScale;
        if (out <= 0) return 0;

        if (isMolting()) {
            out *= 1.5f;
            // The accumulated damage counts the 1.5x molt multiplier, so the break threshold is
            // reached sooner than raw damage would suggest.
            moltDamage += out;
            if (moltDamage >= mob.m_21233_() * MOLT_BREAK_FRACTION
                    && mob.m_9236_() instanceof ServerLevel level) {
                breakMolt(level);
            }
        }
        return out;
    }

    private void breakMolt(ServerLevel level) {
        // moltTicks is cleared before the clock is reset, so the next tick resumes attacks and can
        // start a new molt once the age catches up.
        moltTicks = 0;
        // Stays at the current stage: the clock goes back to before the
        // next stage's start, but never below the current stage's start.
        long nextStart = stage().next().startTicks();
        // Example: at RISEN (12000) with aliveTicks 31000 and TITAN starting at 30000, this gives
        // 30000 - 6000 = 24000. The clamp below keeps the result at or above 12000.
        aliveTicks = Math.min(aliveTicks, nextStart) - MOLT_BREAK_SETBACK;
        // The setback can cross the current stage's start. Without this clamp, forAge would rank
        // the age below the stored stage.
        if (aliveTicks < stage().startTicks()) aliveTicks = stage().startTicks();

        play("roar");
        level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                SoundEvents.f_215771_, SoundSource.HOSTILE, 3f, 1.4f);
        AABB bb = mob.m_20191_();
        level.m_8767_(ParticleTypes.f_123798_,
                mob.m_20185_(), bb.f_82289_ + bb.m_82376_() / 2, mob.m_20189_(),
                30, bb.m_82362_() / 2, bb.m_82376_() / 2, bb.m_82385_() / 2, 0.2);
        tell(level, 96, Component.m_237115_("message.shadowslave.sovereign.molt_broken")
                .m_130940_(ChatFormatting.GREEN));
    }

    // ─── stage application ────────────────────────────────────────────

    private void applyStage(ServerLevel level, SovereignStage target, boolean molted) {
        // The fraction is read before the attributes change. It is the fraction of the old max
        // health, and is then reapplied to the new max.
        float frac = mob.m_21223_() / Math.max(1f, mob.m_21233_());

        int players = level.m_6443_(ServerPlayer.class,
                mob.m_20191_().m_82400_(48),
                p -> !p.m_5833_() && !p.m_7500_()).size();
        double party;
        try {
            // Reading the config before it loads throws IllegalStateException; in that case the
            // built-in per-player bonus is used.
            party = SoulConfig.SOVEREIGN_PARTY_HEALTH.get();
        } catch (IllegalStateException e) {
            party = PER_EXTRA_PLAYER;
        }
        // Only the first nearby player is free. Example: four players with a factor of 0.25 give a
        // scale of 1.75.
        double scale = 1.0 + party * Math.max(0, players - 1);

        set(Attributes.f_22276_, target.maxHealth, scale);
        set(Attributes.f_22284_, target.armor, 1);
        set(Attributes.f_22281_, target.attackDamage, 1);
        set(Attributes.f_22279_, target.moveSpeed, 1);
        set(Attributes.f_22278_, target.knockbackResist, 1);

        float max = mob.m_21233_();
        // A mob in its first five ticks and under 40 ticks of age is treated as new and filled to
        // full health. A mob reloaded from NBT carries a large age and keeps its current health.
        if (!molted && mob.f_19797_ < 5 && aliveTicks < 40) {
            mob.m_21153_(max); // a fresh spawn is a full spawn
        } else if (molted) {
            // Keep the health fraction and add the molt heal on top.
            mob.m_21153_(Math.min(max, frac * max + MOLT_HEAL * max));
        } else {
            // This keeps current health but clips it to a max that may have just dropped.
            mob.m_21153_(Math.min(max, mob.m_21223_()));
        }
    }

    private void set(Attribute attribute, double value, double partyScale) {
        var inst = mob.m_21051_(attribute);
        if (inst == null) return;
        // A stage value of -1 (KEEP) falls back to the attribute's base value captured at
        // construction. If none was captured, the current base is used.
        double base = value == -1 ? defaults.getOrDefault(attribute, inst.m_22115_()) : value;

        if (attribute == Attributes.f_22276_) {
            // For max health, KEEP prefers the configured health. If the config is not loaded yet,
            // the default stays in place.
            if (value == -1) {
                try {
                    base = SoulConfig.SOVEREIGN_HEALTH.get();
                } catch (IllegalStateException ignored) {
                }
            }
            double want = base * partyScale;
            // Max health is capped at 1024; incoming damage is scaled down
            // by the same ratio so the fight lasts as long as intended.
            damageScale = want > 1024 ? (float) (1024 / want) : 1f;
            inst.m_22100_(Math.min(1024, want));
            return;
        }
        inst.m_22100_(base * partyScale);
    }

    // ─── terrain ──────────────────────────────────────────────────────

    /**
     * Breaks soft blocks inside the new hitbox, if mob griefing allows it.
     * Unbreakable blocks, hardness 3 and above, and blocks holding fluid
     * are left alone.
     */
    private void clearRoom(ServerLevel level) {
        if (!ForgeEventFactory.getMobGriefingEvent(level, mob)) return;
        AABB bb = mob.m_20191_().m_82406_(0.1);
        // The lower corner is lifted half a block, so the floor the mob stands on is not broken.
        BlockPos min = BlockPos.m_274561_(bb.f_82288_, bb.f_82289_ + 0.5, bb.f_82290_);
        BlockPos max = BlockPos.m_274561_(bb.f_82291_, bb.f_82292_, bb.f_82293_);
        for (BlockPos pos : BlockPos.m_121940_(min, max)) {
            BlockState blockState = level.m_8055_(pos);
            if (blockState.m_60795_()) continue;
            float hard = blockState.m_60800_(level, pos);
            // A hardness of -1 marks unbreakable blocks such as bedrock.
            if (hard < 0 || hard >= 3f) continue; // unbreakable or too hard
            if (!blockState.m_60819_().m_76178_()) continue; // leave fluids alone

            level.m_46953_(pos, false, mob);
        }
    }

    // ─── nbt ──────────────────────────────────────────────────────────

    public void save(CompoundTag tag) {
        CompoundTag evo = new CompoundTag();
        evo.m_128405_("Stage", stage().number());
        evo.m_128356_("Alive", aliveTicks);
        evo.m_128356_("Last", lastGameTime);
        tag.m_128365_("SovEvo", evo);
    }

    public void load(CompoundTag tag) {
        if (tag.m_128441_("SovEvo")) {
            CompoundTag evo = tag.m_128469_("SovEvo");
            // Out-of-range stored stages are clamped by SovereignStage.of. A missing stage reads
            // as stage 1.
            SovereignStage loaded = SovereignStage.of(evo.m_128441_("Stage") ? evo.m_128451_("Stage") : 1);
            self.setSovereignStage(loaded.number());
            // Never below the loaded stage's start.
            aliveTicks = Math.max(evo.m_128454_("Alive"), loaded.startTicks());
            lastGameTime = evo.m_128454_("Last");
        } else {
            // No saved evolution: start as TITAN.
            self.setSovereignStage(SovereignStage.TITAN.number());
            // Without saved evolution data the mob starts at TITAN, with its clock at TITAN's
            // start.
            aliveTicks = SovereignStage.TITAN.startTicks();
            lastGameTime = 0;
        }
        // Stats are reapplied on the next tick, because loading happens before the mob has a
        // server level to count players in.
        applied = false; // reapply the stage on the next tick
        mob.m_6210_();
    }

    // ─── loot/xp scaling ──────────────────────────────────────────────

    public int lootRolls() {
        return stage().lootRolls;
    }

    public int scaleXp(int xp) {
        return Math.round(xp * stage().xpMultiplier);
    }

    // ─── plumbing shared by the pieces ────────────────────────────────

    void tell(ServerLevel level, double radius, Component msg) {
        for (ServerPlayer player : level.m_6907_()) {
            // Squared distances are compared to avoid a square root.
            if (player.m_20280_(mob) <= radius * radius) player.m_213846_(msg);
        }
    }

    /** Model frame via GeckoLib (does nothing if the carrier isn't a GeoEntity). */
    void play(String anim) {
        if (mob instanceof GeoEntity geo) geo.triggerAnim(CONTROLLER, anim);
    }

    /** Where the carrier is facing, flattened to the horizontal plane. */
    Vec3 forward() {
        float yaw = mob.m_146908_() * ((float) Math.PI / 180F);
        // Yaw is in degrees. At yaw 0 this gives (0, 0, 1), i.e. +Z.
        return new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
    }

    // ─── geckolib plumbing ────────────────────────────────────────────

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final String[] TRIGGERS = {"attack", "special", "special2", "breath", "roar", "molt"};

    public static final String CONTROLLER = "stage";

    public static <T extends Mob & GeoEntity & EvolvingSovereign> void addControllers(
            T entity, AnimatableManager.ControllerRegistrar registrar) {
        // 4-tick transition between animations.
        AnimationController<T> controller = new AnimationController<>(entity, CONTROLLER, 4, state -> {
            // Returning STOP at TITAN leaves the idle and walk loops unplayed for that stage.
            if (SovereignStage.of(entity.sovereignStage()) == SovereignStage.TITAN) {
                return PlayState.STOP; // no stage animations at TITAN
            }
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        });
        for (String trigger : TRIGGERS) {
            controller.triggerableAnim(trigger, RawAnimation.begin().thenPlay(trigger));
        }
        registrar.add(controller);
    }

    /** Whether the carrier is at the TITAN stage. */
    public static boolean isTitan(EvolvingSovereign evolving) {
        return SovereignStage.of(evolving.sovereignStage()) == SovereignStage.TITAN;
    }
}
