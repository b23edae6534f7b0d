/*
 * Implements a combat aspect whose passive builds Surge stacks per player, held in a static map
 * keyed by UUID and dropped on logout. use() checks a gate and then dispatches by ability index to
 * five handlers, each of which stamps the level time into lastFight through fought(). Once a
 * second, tickSecond clamps stacks to the current cap. It wipes them when the fight window has
 * lapsed and no buff holds them, and otherwise advances the clock and grants a stack when the
 * interval is reached. Dealt damage is scaled by stacks, taken damage feeds the flaw window, and
 * tick() drives any dash armed by the rush ability.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * VERMILION EMPEROR.
 *
 *   PASSIVE  - Surge: fighting earns stacks; each stack sharpens
 *              your damage; out of a fight the stacks fade unless
 *              Fury or the Mantle is active.
 *   ABILITY 0 Ember Lance - line shot; where it lands, a burst of
 *             flame damages, ignites and pushes nearby foes.
 *   ABILITY 1 Crimson Rush - short dash that strikes and launches
 *             the first foe in its path.
 *   ABILITY 2 Emperor's Fury - raises stacks to the base cap and,
 *             while it lasts, lifts the cap and speeds the surge.
 *   ABILITY 3 Ruin Breath - a beam of flame that consumes every
 *             stack; damage scales with what was spent.
 *   ABILITY 4 Ascendant Mantle - resistance and fire resistance,
 *             a faster surge, a higher cap, and melee hits that
 *             scorch the foes around the target.
 *   FLAW     - Taking too much damage within a short window
 *              shatters your stacks and leaves you weakened.
 */
public class Vermilion implements AspectBehavior {

    /**
     * Buff keys handed to Buffs; cap(), tickSecond and afterMeleeHit test them with Buffs.active
     * to pick the cap and the surge interval, and to decide whether stacks survive out of combat.
     */
    static final String OVERDRIVE = "vermilion_overdrive";
    static final String MANTLE = "vermilion_mantle";

    /**
     * Reddish dust with RGB components in the 0 to 1 range and a scale of 1.4, shared by several
     * visual effects below.
     */
    private static final DustParticleOptions CRIMSON =
            new DustParticleOptions(new Vector3f(0.95f, 0.25f, 0.08f), 1.4f);

    /**
     * Mutable per-player state. state() creates it lazily, while steps(), spend(), tick() and
     * onDealDamage use a plain get, so those calls never add an entry.
     */
    private static final class State {
        int steps;
        int clock;                        // seconds toward the next stack
        /**
         * Starts far in the past so a fresh state does not count as fighting; at level time 0, 0 -
         * (-10000) = 10000 exceeds the default 200-tick fight window.
         */
        long lastFight = -10_000;
        // flaw window
        long hurtFrom;
        /**
         * Damage summed since hurtFrom began the current flaw window; onTakeDamage resets both
         * fields when the window runs out.
         */
        float hurtSum;
        // active rush
        Vec3 rushDir;
        /**
         * Ticks of dash remaining. tick() decrements it each tick and zeroes it when the dash
         * strikes a foe; rushDir is horizontal and unit length.
         */
        int rushLeft;
    }

    /**
     * Entries persist until onLogout removes them.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), k -> new State());
    }

    /** Surge stacks. */
    public static int steps(ServerPlayer player) {
        // A player with no state reports 0 stacks without an entry being created.
        State st = STATES.get(player.m_20148_());
        return st == null ? 0 : st.steps;
    }

    /** spends the whole stack: returns what was there */
    public static int spend(ServerPlayer player) {
        State st = STATES.get(player.m_20148_());
        if (st == null) return 0;
        // Also resets the surge clock, so after spending, the next stack needs a full interval.
        int had = st.steps;
        st.steps = 0;
        st.clock = 0;
        return had;
    }

    /**
     * Advances the surge clock by the given seconds and marks
     * the player as fighting. Returns the current stacks.
     */
    public static int quicken(ServerPlayer player, int seconds) {
        // The clock only advances here. tickSecond grants at most one stack per call and then
        // zeroes the clock, so a large jump still yields only one stack and the excess is
        // discarded.
        State st = state(player);
        st.lastFight = player.m_9236_().m_46467_();
        st.clock += seconds;
        return st.steps;
    }

    @Override
    public boolean use(ServerPlayer player, SoulData data, int ability,
                       AspectTuning.Ability tun, AspectTuning config) {
        // When the gate refuses, no ability runs and false is returned; unknown indices also
        // return false.
        if (!JuggernautDrive.allowAbility(player)) return false;
        return switch (ability) {
            case 0 -> shot(player, tun);
            case 1 -> rush(player, tun);
            case 2 -> overdrive(player, tun, config);
            case 3 -> ruinBreath(player, tun);
            case 4 -> mantle(player, tun);
            default -> false;
        };
    }

    // ---- ability 0: ember lance (burst) ------------------
    private boolean shot(ServerPlayer player, AspectTuning.Ability tun) {
        ServerLevel level = player.m_284548_();
        double range = tun.getFloat("range", 24f);
        Vec3 eye = player.m_146892_();
        Vec3 dir = player.m_20154_();
        // Aim line from the eye, range blocks along the look vector.
        Vec3 end = eye.m_82549_(dir.m_82490_(range));

        BlockHitResult wall = level.m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Shortens the line to the first block collider, ignoring fluids, so the burst cannot land
        // behind a wall.
        if (wall.m_6662_() != HitResult.Type.MISS) end = wall.m_82450_();
        // Looks for living valid targets crossed by the eye-to-end segment inside the player's box
        // stretched along it and grown by 1; the squared range limits the distance.
        EntityHitResult ent = ProjectileUtil.m_37287_(
                player, eye, end,
                player.m_20191_().m_82369_(end.m_82546_(eye)).m_82400_(1.0),
                e -> e instanceof LivingEntity le && Allies.isValidTarget(player, le),
                range * range);
        // The burst lands on the struck entity if there is one, otherwise at the wall point or at
        // the full-range end.
        Vec3 impact = ent != null ? ent.m_82450_() : end;

        // The trail starts 0.8 blocks ahead of the eye rather than at it.
        Ascended.line(level, eye.m_82549_(dir.m_82490_(0.8)), impact, ParticleTypes.f_123744_);

        // the point of the spell: scorch the AREA
        float radius = tun.getFloat("radius", 2.5f);
        float damage = tun.getFloat("damage", 7f);
        // Every enemy within radius of the impact, including the one struck, takes damage, burns
        // for burn_seconds and is pushed away from the impact with strength 0.5.
        for (LivingEntity e : Ascended.enemies(player, impact, radius)) {
            Ascended.hit(player, e, damage);
            e.m_20254_(tun.getInt("burn_seconds", 3));
            Ascended.push(e, impact, 0.5);
        }
        level.m_8767_(ParticleTypes.f_123813_, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123744_, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                30, radius / 2, radius / 2, radius / 2, 0.08);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11705_,
                SoundSource.PLAYERS, 1f, 0.7f);
        level.m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_, SoundEvents.f_11913_,
                SoundSource.PLAYERS, 0.7f, 1.2f);

        fought(player);
        return true;
    }

    // ---- ability 1: crimson rush (dash) ------------------
    private boolean rush(ServerPlayer player, AspectTuning.Ability tun) {
        // Flattens the look vector to the horizontal plane. Looking straight up or down leaves a
        // near-zero length, so the fallback builds the direction from yaw alone.
        Vec3 dir = player.m_20154_().m_82542_(1, 0, 1);
        if (dir.m_82556_() < 1e-4) {
            dir = Vec3.m_82498_(0, player.m_146908_())
                    .m_82542_(1, 0, 1);
        }
        State st = state(player);
        // Normalizing makes the dash speed independent of pitch. Arming a new rush replaces any
        // dash already in progress.
        st.rushDir = dir.m_82541_();
        // Only arms the dash; tick() moves the player for this many ticks, 8 by default.
        st.rushLeft = tun.getInt("ticks", 8);

        player.m_284548_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_11893_, SoundSource.PLAYERS, 1.2f, 1.2f);
        fought(player);
        return true;
    }

    // ---- ability 2: emperor's fury -----------------------
    private boolean overdrive(ServerPlayer player, AspectTuning.Ability tun,
                              AspectTuning config) {
        State st = state(player);
        Buffs.start(player, OVERDRIVE, tun.getInt("duration", 240));
        // Raises stacks to the base cap but never lowers a higher count: 3 becomes 5, while 7
        // earned under the mantle stays 7.
        st.steps = Math.max(st.steps, config.flaw().getInt("max_steps", 5));
        st.clock = 0; // restart the surge clock
        fought(player);

        ServerLevel level = player.m_284548_();
        level.m_8767_(ParticleTypes.f_123744_, player.m_20185_(),
                player.m_20186_() + 1, player.m_20189_(), 60, 0.6, 1.0, 0.6, 0.12);
        level.m_8767_(CRIMSON, player.m_20185_(), player.m_20186_() + 1,
                player.m_20189_(), 40, 0.7, 1.0, 0.7, 0);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11894_,
                SoundSource.PLAYERS, 0.8f, 1.5f);
        // The cap is computed after the buff was started, so the shown limit reflects the fury
        // cap.
        show(player, st, cap(player, config));
        return true;
    }

    // ---- ability 3: ruin breath (consume) ----------------
    private boolean ruinBreath(ServerPlayer player, AspectTuning.Ability tun) {
        ServerLevel level = player.m_284548_();
        State st = state(player);
        // Stacks are read before damage is computed and zeroed at once. With defaults, 3 stacks
        // give 10 + 4*3 = 22 damage.
        int spent = st.steps;
        st.steps = 0;
        st.clock = 0;

        float base = tun.getFloat("damage", 10f)
                + tun.getFloat("damage_per_step", 4f) * spent;
        double range = tun.getFloat("range", 24f);
        double width = tun.getFloat("width", 1.5f);

        Vec3 eye = player.m_146892_();
        Vec3 dir = player.m_20154_();
        Vec3 end = eye.m_82549_(dir.m_82490_(range));
        BlockHitResult wall = level.m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (wall.m_6662_() != HitResult.Type.MISS) end = wall.m_82450_();

        // a segment, not a box: nearest point within width
        Vec3 midpoint = eye.m_82549_(end).m_82490_(0.5);
        double search = end.m_82554_(eye) / 2.0 + width + 1.0;
        for (LivingEntity e : Ascended.enemies(player, midpoint, search)) {
            // Measured from the entity's vertical centre.
            Vec3 epos = e.m_20182_().m_82520_(0, e.m_20206_() / 2.0, 0);
            double d = distanceToSegment(epos, eye, end);
            // The allowed distance widens by half the entity's width, so a 0.6-wide mob is hit up
            // to 1.8 blocks from the beam axis.
            if (d > width + e.m_20205_() / 2.0) continue;
            Ascended.hit(player, e, base);
            e.m_20254_(tun.getInt("burn_seconds", 5));
        }

        Ascended.line(level, eye.m_82549_(dir.m_82490_(0.8)), end, ParticleTypes.f_123744_);
        Ascended.line(level, eye.m_82549_(dir.m_82490_(1.2)), end, CRIMSON);
        level.m_8767_(ParticleTypes.f_123755_, end.f_82479_, end.f_82480_, end.f_82481_,
                20, 0.6, 0.6, 0.6, 0.05);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11896_,
                SoundSource.PLAYERS, 1.5f, 0.6f);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11705_,
                SoundSource.PLAYERS, 1.5f, 0.4f);

        // The message is sent only when at least one stack was consumed.
        if (spent > 0) {
            Spell.whisper(player, "ability.shadowslave.ruin_breath.spent", spent);
        }
        fought(player);
        return true;
    }

    // ---- ability 4: ascendant mantle ---------------------
    private boolean mantle(ServerPlayer player, AspectTuning.Ability tun) {
        int dur = tun.getInt("duration", 400);
        Buffs.start(player, MANTLE, dur);
        // Both effects last as long as the mantle buff. The first one's amplifier is
        // resistance_level minus one because amplifiers count from zero, so level 2 becomes
        // amplifier 1.
        player.m_147207_(new MobEffectInstance(MobEffects.f_19606_,
                dur, tun.getInt("resistance_level", 2) - 1), player);
        player.m_147207_(new MobEffectInstance(MobEffects.f_19607_,
                dur, 0), player);
        State st = state(player);
        // The mantle leaves stacks untouched and only restarts the clock.
        st.clock = 0; // restart the surge clock
        fought(player);

        ServerLevel level = player.m_284548_();
        level.m_8767_(ParticleTypes.f_123744_, player.m_20185_(),
                player.m_20186_() + 1, player.m_20189_(), 120, 0.8, 1.2, 0.8, 0.15);
        level.m_8767_(CRIMSON, player.m_20185_(), player.m_20186_() + 1,
                player.m_20189_(), 80, 0.8, 1.2, 0.8, 0);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11894_,
                SoundSource.PLAYERS, 1.5f, 0.8f);
        level.m_5594_(null, player.m_20183_(),
                SoundEvents.f_11679_, SoundSource.PLAYERS, 1.5f, 0.7f);
        return true;
    }

    @Override
    public void tick(ServerPlayer player, SoulData data, AspectTuning config) {
        ServerLevel level = player.m_284548_();
        // A player without state skips the dash without getting an entry.
        State st = STATES.get(player.m_20148_());

        // ---- rush: drive the dash, stop on the first hit --
        if (st != null && st.rushLeft > 0) {
            // Dash tuning is read from config.secondary() on every tick of the dash.
            AspectTuning.Ability rush = config.secondary();
            st.rushLeft--;
            double speed = rush.getFloat("speed", 1.3f);
            // Horizontal velocity is overwritten each tick at speed blocks per tick. Vertical
            // velocity keeps its current value but is floored at -0.2, so the dash cannot drop
            // faster than that.
            player.m_20334_(st.rushDir.f_82479_ * speed,
                    Math.max(-0.2, player.m_20184_().f_82480_), st.rushDir.f_82481_ * speed);
            player.f_19864_ = true;
            player.m_183634_();
            level.m_8767_(ParticleTypes.f_123744_, player.m_20185_(),
                    player.m_20186_() + 0.8, player.m_20189_(), 6, 0.3, 0.4, 0.3, 0.02);

            // Probes a 1.6 radius centred 0.8 ahead. The break means at most one enemy per dash is
            // struck, whichever enemies() yields first.
            for (LivingEntity e : Ascended.enemies(player,
                    player.m_20182_().m_82549_(st.rushDir.m_82490_(0.8)), 1.6)) {
                // strike the first foe in the path and launch it
                Ascended.hit(player, e, rush.getFloat("damage", 9f));
                e.m_20334_(st.rushDir.f_82479_ * 0.4,
                        rush.getFloat("launch", 0.9f), st.rushDir.f_82481_ * 0.4);
                e.f_19864_ = true;
                level.m_8767_(ParticleTypes.f_123813_, e.m_20185_(),
                        e.m_20186_() + 1, e.m_20189_(), 1, 0, 0, 0, 0);
                level.m_5594_(null, e.m_20183_(),
                        SoundEvents.f_12314_, SoundSource.PLAYERS, 1.5f, 0.6f);
                // Ends the dash and nearly halts the player, leaving only a small 0.1 upward
                // motion.
                st.rushLeft = 0;
                player.m_20334_(0, 0.1, 0);
                player.f_19864_ = true;
                break;
            }
        }

        // ---- flame trail in the mantle --------------------
        if (Buffs.active(player, MANTLE) && player.f_19797_ % 4 == 0) {
            level.m_8767_(ParticleTypes.f_123744_, player.m_20185_(),
                    player.m_20186_() + 1, player.m_20189_(), 3, 0.35, 0.6, 0.35, 0.01);
            level.m_8767_(CRIMSON, player.m_20185_(), player.m_20186_() + 1.2,
                    player.m_20189_(), 2, 0.35, 0.6, 0.35, 0);
        }
    }

    @Override
    public void tickSecond(ServerPlayer player, SoulData data, AspectTuning config) {
        State st = state(player);
        boolean fighting = fighting(player, st, config);
        boolean mantle = Buffs.active(player, MANTLE);
        boolean overdrive = Buffs.active(player, OVERDRIVE);
        int cap = cap(player, config);

        // For example, 10 stacks held under the mantle fall to 5 once it and fury have ended.
        if (st.steps > cap) st.steps = cap; // a buff ended and the cap dropped

        // Out of combat the clock is reset every second, so progress toward a stack accumulates
        // only across fighting seconds.
        if (!fighting) {
            st.clock = 0;
            // fury and the mantle keep the stacks in peace
            if (!mantle && !overdrive && st.steps > 0) {
                st.steps = 0;
                player.m_5661_(Component.m_237115_(
                        "aspect.shadowslave.vermilion_emperor.faded")
                        .m_130940_(ChatFormatting.GRAY), true);
            }
            return;
        }

        // Mantle takes precedence (3 seconds), then fury when tertiary tuning exists (2), else the
        // base interval (10).
        int interval = mantle
                ? config.fifth().getInt("surge_seconds", 3)
                : overdrive && config.tertiary() != null
                    ? config.tertiary().getInt("surge_seconds", 2)
                    : config.flaw().getInt("surge_seconds", 10);
        st.clock++;
        // The floor of 1 makes a zero or negative setting grant a stack every second. With an
        // interval of 3, the third fighting second reaches 3, resets the clock and grants one.
        if (st.clock < Math.max(1, interval)) return;
        st.clock = 0;
        // At the cap the clock still resets, so time spent there does not carry over toward a
        // later stack.
        if (st.steps >= cap) return;

        st.steps++;
        ServerLevel level = player.m_284548_();
        // Particle count and pitch rise with stacks: 5 stacks give 25 particles and a pitch of
        // 1.0.
        level.m_8767_(ParticleTypes.f_123744_, player.m_20185_(), player.m_20186_() + 1,
                player.m_20189_(), 10 + st.steps * 3, 0.4, 0.7, 0.4, 0.05);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11874_,
                SoundSource.PLAYERS, 0.6f, 0.6f + st.steps * 0.08f);
        show(player, st, cap);
    }

    /**
     * Takes the highest applicable cap: base 5, fury 8 when tertiary tuning exists, mantle 12.
     * Math.max keeps a smaller buff setting from lowering the base cap.
     */
    private static int cap(ServerPlayer player, AspectTuning config) {
        int cap = config.flaw().getInt("max_steps", 5);
        if (Buffs.active(player, OVERDRIVE) && config.tertiary() != null) {
            cap = Math.max(cap, config.tertiary().getInt("max_steps", 8));
        }
        if (Buffs.active(player, MANTLE)) {
            cap = Math.max(cap, config.fifth().getInt("max_steps", 12));
        }
        return cap;
    }

    /**
     * Sends a translated red message with the stacks and the cap as its two arguments.
     */
    private static void show(ServerPlayer player, State st, int cap) {
        player.m_5661_(Component.m_237110_(
                "aspect.shadowslave.vermilion_emperor.surge", new Object[]{st.steps, cap})
                .m_130940_(ChatFormatting.RED), true);
    }

    /** Surge sharpens the next blows. */
    @Override
    public float onDealDamage(ServerPlayer player, LivingEntity target,
                              DamageSource source, float amount, AspectTuning config) {
        // Any dealt damage counts as fighting, even with no stacks. The multiplier grows linearly:
        // 4 stacks at 0.08 give 1.32, so 10 damage becomes 13.2.
        fought(player);
        State st = STATES.get(player.m_20148_());
        if (st == null || st.steps <= 0) return amount;
        return amount * (1f + config.flaw().getFloat("damage_per_step", 0.08f) * st.steps);
    }

    /** The mantle scorches everyone close to every blow. */
    @Override
    public void afterMeleeHit(ServerPlayer player, LivingEntity target,
                              float appliedDamage, AspectTuning config) {
        // Nothing happens without the mantle or when the hit applied no damage.
        if (!Buffs.active(player, MANTLE) || appliedDamage <= 0) return;
        ServerLevel level = player.m_284548_();
        Vec3 center = target.m_20182_();
        float radius = config.fifth().getFloat("burst_radius", 2.5f);
        for (LivingEntity e : Ascended.enemies(player, center, radius)) {
            // The struck target is excluded from the burst damage but is still set burning below;
            // the others burn for 3 seconds.
            if (e == target) continue;
            Ascended.hit(player, e, config.fifth().getFloat("burst_damage", 5f));
            e.m_20254_(3);
        }
        target.m_20254_(3);
        level.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_ + 1, center.f_82481_,
                20, radius / 2, 0.5, radius / 2, 0.05);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11874_,
                SoundSource.PLAYERS, 0.8f, 0.8f);
    }

    /** The flaw: too much damage in a short window shatters the stacks. */
    @Override
    public float onTakeDamage(ServerPlayer player, DamageSource source,
                              float amount, AspectTuning config) {
        // Only sources that return an entity here mark the player as fighting.
        if (source.m_7639_() != null) fought(player);

        State st = state(player);
        long now = player.m_9236_().m_46467_();
        int window = config.flaw().getInt("falter_window", 100);
        // The window is fixed, not sliding: the first hit more than window ticks after hurtFrom
        // opens a new window and discards the earlier sum.
        if (now - st.hurtFrom > window) {
            st.hurtFrom = now;
            st.hurtSum = 0;
        }
        st.hurtSum += amount;

        float share = config.flaw().getFloat("falter_share", 0.2f);
        // The threshold is share times the player's m_21233_() value: with 20 and the default 0.2,
        // 4 damage within one window triggers the flaw. With no stacks the sum still grows, but
        // nothing fires.
        if (st.steps > 0 && st.hurtSum >= player.m_21233_() * share) {
            st.steps = 0;
            st.clock = 0;
            st.hurtSum = 0;
            player.m_147207_(new MobEffectInstance(MobEffects.f_19613_,
                    config.flaw().getInt("falter_weakness_ticks", 100), 0), player);
            player.m_284548_().m_8767_(ParticleTypes.f_123755_,
                    player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 20, 0.4, 0.6, 0.4, 0.03);
            player.m_284548_().m_5594_(null, player.m_20183_(),
                    SoundEvents.f_11937_, SoundSource.PLAYERS, 1f, 0.7f);
            Spell.whisper(player, "flaw.shadowslave.vermilion_emperor");
        }
        // The flaw never changes the damage itself, only the stacks and the side effects.
        return amount;
    }

    @Override
    public void onLogout(ServerPlayer player) {
        // Dropping the entry discards stacks, clock, flaw window and any dash in progress.
        STATES.remove(player.m_20148_());
    }

    // ---- helpers ------------------------------------------
    private static void fought(ServerPlayer player) {
        state(player).lastFight = player.m_9236_().m_46467_();
    }

    private static boolean fighting(ServerPlayer player, State st,
                                    AspectTuning config) {
        // Fighting means lastFight lies within fight_window ticks of now, inclusive, 200 by
        // default.
        int window = config.flaw().getInt("fight_window", 200);
        return player.m_9236_().m_46467_() - st.lastFight <= window;
    }

    /** distance from a point to a segment */
    static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        // Projects p onto line ab and clamps t to [0, 1] so points past either end measure to the
        // nearer endpoint; len is the squared length. For a=(0,0,0), b=(10,0,0), p=(12,3,0), t
        // clamps from 1.2 to 1, giving sqrt(13), about 3.61.
        Vec3 ab = b.m_82546_(a);
        double len = ab.m_82556_();
        // A degenerate segment falls back to the plain distance to a, which avoids dividing by
        // zero.
        if (len < 1e-6) return p.m_82554_(a);
        double t = Math.max(0, Math.min(1, p.m_82546_(a).m_82526_(ab) / len));
        return p.m_82554_(a.m_82549_(ab.m_82490_(t)));
    }
}
