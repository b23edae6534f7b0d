/*
 * Gives a player the Skyborn aspect: wings toggled from ability slot 0 become survival flight
 * whose speed grows with rank and whose essence cost falls with it, plus four active abilities
 * picked by slot. Per-player State lives in a static map keyed by UUID; use() changes it, tick()
 * turns it into flight, gliding, dive motion and tempest volleys each tick, and tickSecond()
 * charges essence once a second. Skyfall only sets a dive flag; tick() later pushes the player
 * down and calls land() on contact. onLogout() drops the entry and undoes any flight it granted.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.aspect.AbilityFx;
import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Transformations;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;
import com.talnolix.wings.Wings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Skyborn implements AspectBehavior {

    /**
     * Mutable per-player flags shared by the ability methods, tick() and tickSecond(); created
     * lazily by state() and removed only in onLogout().
     */
    private static final class State {
        boolean wings;        // spread wings on the back
        boolean granted;      // flight granted by the aspect
        boolean diving;       // mid Skyfall dive
        double diveFromY;
        AspectTuning.Ability dive;
        /**
         * Counts down one per tick() call; any value above zero keeps the wings spread and makes
         * drain() return 0.
         */
        int tempest;          // ticks of storm tempest
        AspectTuning.Ability tempestAbility;
        /**
         * Makes the soaked warning appear once per loss of flight; cleared whenever flight is
         * granted again.
         */
        boolean rainWarned;
    }

    /**
     * Plain HashMap, so all access is assumed to come from the server thread that calls these
     * hooks.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), id -> new State());
    }

    /**
     * Reads the map without creating an entry, so a player who never used the aspect simply counts
     * as not flying. Flight only counts when this aspect granted it, not when the game mode gives
     * flight by itself.
     */
    public static boolean flying(ServerPlayer player) {
        State s = STATES.get(player.m_20148_());
        return s != null && s.granted && player.m_150110_().f_35935_;
    }

    @Override
    public boolean use(ServerPlayer player, SoulData data, int slot, AspectTuning.Ability a, AspectTuning tuning) {
        // Slot 0 returns true only when the wings are spread, not when they fold; unknown slots do
        // nothing and return false.
        return switch (slot) {
            case 0 -> takeWing(player);
            case 1 -> galeDash(player, a);
            case 2 -> skyfall(player, a);
            case 3 -> updraft(player, a);
            case 4 -> tempest(player, a);
            default -> false;
        };
    }

    private static boolean survivalLike(ServerPlayer player) {
        GameType mode = player.f_8941_.m_9290_();
        return mode == GameType.SURVIVAL || mode == GameType.ADVENTURE;
    }

    /** Progression steps earned since Sleeper. */
    private static int steps(SoulData data) {
        Rank r = data.getRank();
        // Ranks ordered before Sleeper clamp to 0 instead of going negative.
        return Math.max(0, r.ordinal() - Rank.SLEEPER.ordinal());
    }

    /**
     * Linear in rank, then scaled by tempest and transformation and capped at 0.2. Example with
     * defaults and 3 steps: 0.035 + 3 × 0.008 = 0.059; with tempest × 1.6 = 0.0944; also
     * transformed × 1.25 = 0.118, still under the cap.
     */
    static float speed(ServerPlayer player, SoulData data, AspectTuning tuning, State s) {
        AspectTuning.Ability sky = tuning.ability(0);
        float per = sky == null ? 0.035f : sky.getFloat("speed", 0.035f);
        float perRank = sky == null ? 0.008f : sky.getFloat("speed_per_rank", 0.008f);
        float speed = per + steps(data) * perRank;
        if (s.tempest > 0 && s.tempestAbility != null) {
            speed *= s.tempestAbility.getFloat("speed_multiplier", 1.6f);
        }
        if (Transformations.active(player)) speed *= 1.25f;
        return Math.min(0.2f, speed);
    }

    /**
     * Essence per second while flying; zero during tempest or transformation. Example: 3 steps
     * gives 2.0 − 3 × 0.25 = 1.25; 6 steps gives 0.5, which the floor raises to 0.6.
     */
    static float drain(ServerPlayer player, SoulData data, AspectTuning tuning, State s) {
        if (s.tempest > 0) return 0;             // storm form is free
        if (Transformations.active(player)) return 0;
        AspectTuning.Ability sky = tuning.ability(0);
        float base = sky == null ? 2.0f : sky.getFloat("drain", 2.0f);
        float perRank = sky == null ? 0.25f : sky.getFloat("drain_per_rank", 0.25f);
        float coming = base - steps(data) * perRank;
        return Math.max(sky == null ? 0.6f : sky.getFloat("min_drain", 0.6f), coming);
    }

    private static boolean soaked(ServerPlayer player) {
        // Tests rain at the block half a block above the position given by the player's second
        // coordinate, so standing under a roof does not count as soaked.
        BlockPos head = BlockPos.m_274561_(player.m_20185_(), player.m_20188_() + 0.5, player.m_20189_());
        return player.m_9236_().m_46758_(head);
    }

    /**
     * Only flips the wish to fly; tick() decides each tick whether flight is actually granted.
     */
    private boolean takeWing(ServerPlayer player) {
        State s = state(player);
        s.wings = !s.wings;
        ServerLevel level = player.m_284548_();
        if (s.wings) {
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12230_, SoundSource.PLAYERS, 1f, 1.2f);
            level.m_8767_(ParticleTypes.f_123796_, player.m_20185_(), player.m_20186_() + 1.2, player.m_20189_(), 14, 0.6, 0.3, 0.6, 0.03);
            Spell.whisper(player, soaked(player)
                    ? "aspect.shadowslave.skyborn.soaked"
                    : "aspect.shadowslave.skyborn.spread");
            return true;
        }
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11674_, SoundSource.PLAYERS, 1f, 0.9f);
        Spell.whisper(player, "aspect.shadowslave.skyborn.folded");
        return false;
    }

    /**
     * Returns early when the flag is already set and the speed matches within 1.0e-4, so the
     * per-tick call from tick() does not repeat the update call on every tick.
     */
    private static void grant(ServerPlayer player, float speed) {
        Abilities ab = player.m_150110_();
        if (ab.f_35936_ && Math.abs(ab.m_35942_() - speed) < 1.0e-4) return;
        ab.f_35936_ = true;
        ab.m_35943_(speed);
        player.m_6885_();
    }

    /**
     * Clears the granted mark in every mode, but only survival and adventure players lose the flag
     * and speed; the speed goes back to 0.05.
     */
    private static void revoke(ServerPlayer player, State s) {
        s.granted = false;
        if (!survivalLike(player)) return;   // creative keeps its own flight
        Abilities ab = player.m_150110_();
        ab.f_35936_ = false;
        ab.f_35935_ = false;
        ab.m_35943_(0.05f);
        player.m_6885_();
    }

    @Override
    public void tick(ServerPlayer player, SoulData data, AspectTuning tuning) {
        Wings.update(player, true);   // the Skyborn always carries wings
        State s = state(player);
        // Decrement happens before the modulo, so with a 400-tick duration and interval 30 volleys
        // fire at 390, 360, … 30 and once more at 0. The interval is never below 5.
        if (s.tempest > 0) {
            s.tempest--;
            int interval = Math.max(5, s.tempestAbility.getInt("interval", 30));
            if (s.tempest % interval == 0) featherBlades(player, s.tempestAbility);
        }
        // Runs after the decrement, so the last tempest tick still forces the wings open; when the
        // counter reaches 0 the wings stay open until toggled.
        if (s.tempest > 0) s.wings = true;   // the storm spreads your wings

        if (survivalLike(player)) {
            boolean wet = soaked(player);
            // A player with under 1 essence can still fly when drain() is 0, such as during
            // tempest or transformation. Diving and rain both block flight.
            boolean shouldFly = s.wings && !s.diving && !wet &&
                    (data.getEssence() >= 1.0f || drain(player, data, tuning, s) == 0);
            if (shouldFly) {
                grant(player, speed(player, data, tuning, s));
                s.granted = true;
                s.rainWarned = false;
            } else if (s.granted) {
                if (wet && s.wings && !s.rainWarned) {
                    Spell.whisper(player, "aspect.shadowslave.skyborn.soaked");
                    s.rainWarned = true;
                }
                revoke(player, s);
            }
        } else {
            // Outside survival and adventure the game mode owns flight, so the aspect only forgets
            // that it granted any.
            s.granted = false;
        }

        // glide gently once falling past the flaw's threshold
        AspectTuning.Params flaw = tuning.flaw();
        Abilities ab = player.m_150110_();
        // Gliding needs all of these: not flying, not diving, off the ground and out of the
        // excluded states, with the fall-distance field past glide_after (2.5 by default). The
        // 8-tick effect is added again each qualifying tick, so it stops soon after the player
        // lands.
        if (!ab.f_35935_ && !s.diving && !player.m_20096_() && !player.m_6144_()
                && !player.m_20069_() && !player.m_21255_() && !player.m_20159_()
                && player.f_19789_ > (flaw == null ? 2.5f : flaw.getFloat("glide_after", 2.5f))) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 8, 0, true, false, false));
            if (player.f_19797_ % 6 == 0) {
                player.m_284548_().m_8767_(ParticleTypes.f_123796_, player.m_20185_(), player.m_20186_() + 0.8,
                        player.m_20189_(), 1, 0.4, 0.1, 0.4, 0.01);
            }
        }

        // Skyfall descent: throw the player down and resolve the impact
        if (s.diving) {
            // Landing ends the dive whether the player hits ground or one of the two liquid checks
            // passes.
            if (player.m_20096_() || player.m_20069_() || player.m_20077_()) {
                land(player, s);
            } else if (player.m_20184_().f_82480_ > -1.5) {
                player.m_20256_(player.m_20184_().m_82542_(1, 0, 1).m_82520_(0, -2.2, 0));
                player.f_19864_ = true;
            }
            if (player.f_19797_ % 2 == 0) {
                player.m_284548_().m_8767_(ParticleTypes.f_123796_, player.m_20185_(), player.m_20186_() + 1,
                        player.m_20189_(), 3, 0.3, 0.5, 0.3, 0.02);
            }
        }

        if (ab.f_35935_ && s.granted && player.f_19797_ % 10 == 0) {
            player.m_284548_().m_8767_(s.tempest > 0 ? ParticleTypes.f_123766_ : ParticleTypes.f_123796_,
                    player.m_20185_(), player.m_20186_() + 0.6, player.m_20189_(), 1, 0.5, 0.2, 0.5, 0);
        }
    }

    @Override
    public void tickSecond(ServerPlayer player, SoulData data, AspectTuning tuning) {
        State s = state(player);
        // Charges only while the aspect's flight is active and the player is actually in the air
        // flying.
        if (!s.granted || !player.m_150110_().f_35935_) return;
        float cost = drain(player, data, tuning, s);
        if (cost <= 0) return;
        // Running short empties essence and folds the wings; the next tick() then sees shouldFly
        // false and revokes flight.
        if (data.getEssence() < cost) {
            data.setEssence(0);
            s.wings = false;
            Spell.whisper(player, "aspect.shadowslave.skyborn.tired");
            player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12231_,
                    SoundSource.PLAYERS, 0.6f, 1.4f);
        } else {
            data.setEssence(data.getEssence() - cost);
        }
    }

    @Override
    public float essenceRegenMultiplier(ServerPlayer player, SoulData data, AspectTuning tuning) {
        return flying(player) ? 0 : 1;   // the air does not mend you
    }

    // airborne, projectiles hit harder
    @Override
    public float onTakeDamage(ServerPlayer player, DamageSource source, float amount, AspectTuning tuning) {
        // Only damage whose direct source is a projectile gains the bonus, and only while the
        // player is off the ground; default 0.3 turns 10 damage into 13.
        if (!player.m_20096_() && source.m_7640_() instanceof Projectile) {
            AspectTuning.Params flaw = tuning.flaw();
            return amount * (1 + (flaw == null ? 0.3f : flaw.getFloat("projectile_bonus", 0.3f)));
        }
        return amount;
    }

    @Override
    public boolean ignoresDamage(ServerPlayer player, DamageSource source) {
        State s = STATES.get(player.m_20148_());
        // While diving, ignores damage whose source has the tag checked here; nothing is ignored
        // before a dive starts or after land() clears the flag.
        return s != null && s.diving && source.m_269533_(DamageTypeTags.f_268549_);
    }

    @Override
    public void onLogout(ServerPlayer player) {
        // The entry is removed first, so revoke() is handed the removed State directly.
        State s = STATES.remove(player.m_20148_());
        if (s != null && s.granted) revoke(player, s);
        Wings.update(player, false);
    }

    // ---------- abilities ----------

    // Gale Dash: a slashing burst along your facing
    private boolean galeDash(ServerPlayer player, AspectTuning.Ability a) {
        Vec3 look = player.m_20154_();
        // Dash power rises 20% while the flight flag is on; a grounded dash also adds 0.35 upward
        // so it clears the floor.
        double power = a.getFloat("power", 1.8f) * (player.m_150110_().f_35935_ ? 1.2 : 1.0);
        Vec3 start = player.m_20182_();
        player.m_20256_(look.m_82490_(power).m_82520_(0, player.m_20096_() ? 0.35 : 0, 0));
        player.f_19864_ = true;
        // Resetting the fall-distance field stops the dash from starting a glide or adding fall
        // damage.
        player.f_19789_ = 0;

        double length = a.getFloat("range", 8.0f);
        double halfWidth = a.getFloat("radius", 2.0f);
        Vec3 end = start.m_82549_(look.m_82490_(length));
        ServerLevel level = player.m_284548_();

        // The candidate sphere is centred on the segment midpoint and reaches length/2 +
        // halfWidth, enough to contain the whole capsule; the exact capsule test follows. Default:
        // 8-block slash, sphere radius 6.
        for (LivingEntity e : Ascended.enemies(player, start.m_82549_(end).m_82490_(0.5), length / 2.0 + halfWidth)) {
            Vec3 body = e.m_20182_().m_82520_(0, e.m_20206_() / 2.0, 0);
            // Widens the test by half the entity's width, so large mobs are hit when their edge
            // reaches the capsule.
            if (distanceToSegment(body, start, end) > halfWidth + e.m_20205_() / 2.0) continue;
            Ascended.hit(player, e, a.getFloat("damage", 6.0f));
            Vec3 side = e.m_20182_().m_82546_(start);
            // Removes the component along the facing, leaving the sideways offset; an enemy right
            // on the line gets the perpendicular (−z, 0, x) instead, so the normalisation always
            // has a direction.
            side = side.m_82546_(look.m_82490_(side.m_82526_(look)));
            if (side.m_82556_() < 0.001) side = new Vec3(-look.f_82481_, 0, look.f_82479_);
            Vec3 push = side.m_82541_().m_82490_(0.9).m_82549_(look.m_82490_(0.4));
            e.m_20256_(e.m_20184_().m_82520_(push.f_82479_, 0.45, push.f_82481_));
            e.f_19864_ = true;
        }
        Ascended.line(level, start.m_82520_(0, 1, 0), end.m_82520_(0, 1, 0), ParticleTypes.f_123796_);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12232_, SoundSource.PLAYERS, 1.2f, 1.1f);
        return true;
    }

    /**
     * Projects the point onto AB, clamps t to [0,1] and measures to that point. Example:
     * A=(0,0,0), B=(8,0,0), P=(10,1,0) gives t=1.25, clamped to 1, distance √5 ≈ 2.24. The 1.0e-6
     * floor stops division by zero when A equals B.
     */
    private static double distanceToSegment(Vec3 point, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        double t = Math.max(0, Math.min(1, point.m_82546_(a).m_82526_(ab) / Math.max(1.0e-6, ab.m_82556_())));
        return point.m_82554_(a.m_82549_(ab.m_82490_(t)));
    }

    // Skyfall: dive straight down; the impact comes on landing
    private boolean skyfall(ServerPlayer player, AspectTuning.Ability a) {
        ServerLevel level = player.m_284548_();
        double minHeight = a.getFloat("min_height", 4.0f);
        Vec3 up = player.m_20182_();
        // The ray also stops on fluids, so water within min_height below counts as too low as
        // well.
        HitResult below = level.m_45547_(new ClipContext(up, up.m_82520_(0, -minHeight, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
        if (player.m_20096_() || below.m_6662_() != HitResult.Type.MISS) {
            Spell.whisper(player, "aspect.shadowslave.skyborn.too_low", (int) minHeight);
            return false;
        }
        State s = state(player);
        s.diving = true;
        // Starting height feeds the fall distance that land() uses for damage and radius.
        s.diveFromY = player.m_20186_();
        s.dive = a;
        // Turning off the flight flag lets tick() drive the fall; the diving flag then keeps
        // flight from being granted again until landing.
        if (player.m_150110_().f_35935_) {
            player.m_150110_().f_35935_ = false;
            player.m_6885_();
        }
        Vec3 look = player.m_20154_();
        player.m_20334_(look.f_82479_ * 0.4, -2.4, look.f_82481_ * 0.4);
        player.f_19864_ = true;
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12232_, SoundSource.PLAYERS, 1.4f, 0.6f);
        return true;
    }

    private void land(ServerPlayer player, State s) {
        AbilityFx.event(player, Aspects.SKYBORN, "landed");
        // Dive state is cleared before the null check so the dive always ends, even without a
        // stored ability.
        s.diving = false;
        player.f_19789_ = 0;
        AspectTuning.Ability a = s.dive;
        if (a == null) return;
        ServerLevel level = player.m_284548_();
        // Example: a 20-block fall gives 6 + 20 × 0.6 = 18 damage and radius 4 + 20/8 = 6.5; a
        // 40-block fall reaches 30 damage, at the cap, and radius 9, capped at 7.
        double fell = Math.max(0, s.diveFromY - player.m_20186_());
        float damage = Math.min(a.getFloat("max_damage", 30.0f),
                a.getFloat("damage", 6.0f) + (float) fell * a.getFloat("damage_per_block", 0.6f));
        double radius = Math.min(a.getFloat("max_radius", 7.0f),
                a.getFloat("radius", 4.0f) + fell / 8.0);
        Vec3 at = player.m_20182_();
        for (LivingEntity e : Ascended.enemies(player, at, radius)) {
            Ascended.hit(player, e, damage);
            Ascended.push(e, at, 0.9);
        }
        level.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_ + 0.2, at.f_82481_, 2, 0.5, 0, 0.5, 0);
        Ascended.ring(level, at.m_82520_(0, 0.2, 0), radius, ParticleTypes.f_123796_, 40);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 1f, 1.3f);
    }

    // Updraft: toss enemies up and lift allies
    private boolean updraft(ServerPlayer player, AspectTuning.Ability a) {
        ServerLevel level = player.m_284548_();
        double radius = a.getFloat("radius", 7.0f);
        Vec3 at = player.m_20182_();
        for (LivingEntity e : Ascended.enemies(player, at, radius)) {
            Ascended.hit(player, e, a.getFloat("damage", 5.0f));
            // Enemies keep 30% of their horizontal speed and get a fixed upward speed; this sets
            // the velocity rather than adding to it.
            e.m_20334_(e.m_20184_().f_82479_ * 0.3, a.getFloat("throw", 1.3f),
                    e.m_20184_().f_82481_ * 0.3);
            e.f_19864_ = true;
        }
        // Seconds become ticks: 8 × 20 = 160 ticks of the effect for each ally in range.
        int slowFall = a.getInt("slow_fall_seconds", 8) * 20;
        for (ServerPlayer ally : Ascended.party(player, radius)) {
            ally.m_20334_(ally.m_20184_().f_82479_, a.getFloat("lift", 1.1f),
                    ally.m_20184_().f_82481_);
            ally.f_19864_ = true;
            ally.f_19789_ = 0;
            ally.m_7292_(new MobEffectInstance(MobEffects.f_19591_, slowFall, 0, true, true, true));
        }
        for (int i = 0; i < 6; i++) {
            // Six rings rising 0.8 per step and shrinking 12% of the radius each, so the top ring
            // is 40% as wide as the base.
            Ascended.ring(level, at.m_82520_(0, i * 0.8, 0), radius * (1.0 - i * 0.12), ParticleTypes.f_123796_, 24);
        }
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11886_, SoundSource.PLAYERS, 1f, 1.4f);
        return true;
    }

    // Storm Tempest: faster flight, wings drawn, blades raining down
    private boolean tempest(ServerPlayer player, AspectTuning.Ability a) {
        State s = state(player);
        // Using the ability again while it is active restarts the countdown rather than adding to
        // it.
        s.tempest = a.getInt("duration", 400);
        s.tempestAbility = a;
        s.wings = true;
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11893_, SoundSource.PLAYERS, 1.5f, 1.3f);
        player.m_284548_().m_8767_(ParticleTypes.f_123766_, player.m_20185_(), player.m_20186_() + 1.2,
                player.m_20189_(), 12, 1.2, 0.6, 1.2, 0);
        Spell.whisper(player, "aspect.shadowslave.skyborn.tempest");
        return true;
    }

    private void featherBlades(ServerPlayer player, AspectTuning.Ability a) {
        ServerLevel level = player.m_284548_();
        double range = a.getFloat("range", 12.0f);
        List<LivingEntity> targets = new ArrayList<>(Ascended.enemies(player, player.m_20182_(), range));
        // Nearest first by squared distance, so the volley goes to the closest enemies in range.
        targets.sort(Comparator.comparingDouble(e -> e.m_20280_(player)));
        int count = Math.min(targets.size(), a.getInt("targets", 4));
        Vec3 at = player.m_20182_().m_82520_(0, 1.2, 0);
        for (int i = 0; i < count; i++) {
            LivingEntity e = targets.get(i);
            // Targets that fail this check still use up one of the count slots, so a volley can
            // hit fewer than the limit even when more valid enemies are in range.
            if (!Allies.isValidTarget(player, e)) continue;
            Ascended.line(level, at, e.m_20182_().m_82520_(0, e.m_20206_() / 2.0, 0), ParticleTypes.f_123797_);
            Ascended.hit(player, e, a.getFloat("damage", 5.0f));
        }
        // The sound plays whenever any candidate was picked, even if all of them were skipped.
        if (count > 0) {
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 0.8f, 1.5f);
        }
    }
}
