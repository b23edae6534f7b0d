/*
 * Implements a water aspect: five abilities, per-tick and per-second upkeep, a regen multiplier
 * and one damage immunity, with per-player state kept in three static maps keyed by UUID. use
 * sends each slot either to an instant effect, to a stored pool or wave, or to a timed buff
 * started through Buffs. tick then drives the active buffs, whirls the stored pool and advances
 * the stored wave until each one expires or the player's level key changes. tickSecond keeps a
 * dryness counter that essenceRegenMultiplier reads and delugeTick resets, and onLogout drops all
 * three entries for the player.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Water aspect. Lash strikes the looked-at target with a jet of water. Undertow
 * opens a whirlpool at the aimed point that drags foes toward its centre. The
 * wave rolls forward and batters everything along its front once. Maelstrom
 * spins a whirlpool around the caster; Deluge rains down, heals him and
 * washes over nearby enemies.
 *
 * The flaw is dryness: too long away from water, he is slowed and weakened and
 * his essence regenerates more slowly.
 */
public class Tidecaller implements AspectBehavior {
    /**
     * The centre is fixed at cast time; endsAt is an absolute tick, compared against the level's
     * tick counter in tick.
     */
    private record Pool(ResourceKey<Level> dim, Vec3 at, int endsAt) {
    }

    /**
     * The origin and direction (a unit horizontal vector) are fixed at cast, and the front
     * position is recomputed each tick from startedAt; hit collects the UUIDs already struck so
     * that one wave damages each entity at most once.
     */
    private record Wave(ResourceKey<Level> dim, Vec3 from, Vec3 dir, int startedAt, Set<java.util.UUID> hit) {
    }

    /**
     * Shared by every instance and holding at most one entry per player, so a new cast overwrites
     * the old one; entries leave on expiry or in onLogout.
     */
    private static final Map<UUID, Pool> POOLS = new HashMap<>();
    private static final Map<UUID, Wave> WAVES = new HashMap<>();

    /** Seconds without water — the dryness flaw. */
    private static final Map<UUID, Integer> DRY = new HashMap<>();

    /**
     * These keys must match what higherTick checks through Buffs.active, or a started buff would
     * never act.
     */
    private static final String MAELSTROM = "maelstrom";
    private static final String DELUGE = "deluge";

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability a, AspectTuning tuning) {
        // For slots 3 and 4 only the duration is read from the passed ability; the radius, damage
        // and heal come from tuning.fourth() and tuning.fifth() on each tick. Any other slot
        // returns false.
        return switch (slot) {
            case 0 -> lash(sp, a);
            case 1 -> undertow(sp, a);
            case 2 -> wave(sp, a);
            case 3 -> start(sp, MAELSTROM, a.getInt("duration", 200), SoundEvents.f_11776_);
            case 4 -> start(sp, DELUGE, a.getInt("duration", 300), SoundEvents.f_12542_);
            default -> false;
        };
    }

    /**
     * Always reports success; the duration (default 200 or 300 ticks) is handed to Buffs, which
     * owns the timing.
     */
    private static boolean start(ServerPlayer sp, String key, int ticks, SoundEvent sound) {
        Buffs.start(sp, key, ticks);
        sp.m_284548_().m_5594_(null, sp.m_20183_(), sound, SoundSource.PLAYERS, 2.0F, 0.6F);
        return true;
    }

    /**
     * Both buffs may run at once. The maelstrom is recentred on the caster every tick, so it
     * follows him, unlike the undertow pool, which stays where it was cast.
     */
    private void higherTick(ServerPlayer sp, ServerLevel level, AspectTuning tuning) {
        if (Buffs.active(sp, MAELSTROM)) {
            whirl(sp, level, sp.m_20182_(), tuning.fourth());
        }
        if (Buffs.active(sp, DELUGE)) {
            delugeTick(sp, level, tuning.fifth());
        }
    }

    /**
     * Fails, with no effect, when no living target lies within range (default 20).
     */
    private boolean lash(ServerPlayer sp, AspectTuning.Ability a) {
        LivingEntity target = Targeting.lookTarget(sp, a.getFloat("range", 20.0F));
        if (target == null) {
            return false;
        }
        ServerLevel level = sp.m_284548_();
        // Two particle trails from the eyes to the target's middle.
        Ascended.line(level, sp.m_146892_(), target.m_20182_().m_82520_(0.0, target.m_20206_() / 2.0F, 0.0),
                ParticleTypes.f_123769_);
        Ascended.line(level, sp.m_146892_(), target.m_20182_().m_82520_(0.0, target.m_20206_() / 2.0F, 0.0),
                ParticleTypes.f_123795_);
        // Damage is applied before the knockback, which pushes the target away from the caster's
        // position.
        Ascended.hit(sp, target, a.getFloat("damage", 6.0F));
        target.m_20095_();
        Ascended.push(target, sp.m_20182_(), a.getFloat("knockback", 1.2F));
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12278_, SoundSource.PLAYERS, 1.0F, 1.0F);
        return true;
    }

    private boolean undertow(ServerPlayer sp, AspectTuning.Ability a) {
        // aim always yields a point, so undertow never fails.
        Vec3 at = aim(sp, a.getFloat("range", 16.0F));
        // Only one pool per player; a new cast replaces the previous pool. The end tick is
        // absolute, counted from the level's game time.
        POOLS.put(sp.m_20148_(), new Pool(sp.m_9236_().m_46472_(), at,
                (int) sp.m_284548_().m_46467_() + a.getInt("duration", 100)));
        sp.m_284548_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11777_,
                SoundSource.PLAYERS, 2.0F, 0.6F);
        return true;
    }

    private boolean wave(ServerPlayer sp, AspectTuning.Ability a) {
        // Horizontal look direction; looking straight up or down gives no wave.
        Vec3 dir = sp.m_20154_().m_82542_(1.0, 0.0, 1.0);
        // A near-zero horizontal component leaves no direction to normalise, so the cast fails
        // instead of producing a wave with no heading.
        if (dir.m_82556_() < 0.0001) {
            return false;
        }
        // Replacing the old wave also discards its hit set, so an entity struck by the previous
        // wave can be struck again by this one.
        WAVES.put(sp.m_20148_(),
                new Wave(sp.m_9236_().m_46472_(), sp.m_20182_(), dir.m_82541_(), (int) sp.m_284548_().m_46467_(),
                        new HashSet<>()));
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11880_, SoundSource.PLAYERS, 1.0F, 0.5F);
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11917_, SoundSource.PLAYERS, 2.0F, 0.5F);
        return true;
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        ServerLevel level = sp.m_284548_();
        higherTick(sp, level, tuning);

        Pool pool = POOLS.get(sp.m_20148_());
        if (pool != null) {
            // The pool whirls until the tick counter reaches endsAt. For example, cast at 1000
            // with the default 100 gives endsAt 1100, and the pool is removed on the first tick at
            // or after 1100.
            if (pool.dim() != level.m_46472_() || (int) level.m_46467_() - pool.endsAt() >= 0) {
                POOLS.remove(sp.m_20148_());
            } else {
                whirl(sp, level, pool.at(), tuning.secondary());
            }
        }

        Wave w = WAVES.get(sp.m_20148_());
        if (w != null) {
            AspectTuning.Ability a = tuning.tertiary();
            double speed = a.getFloat("speed", 1.2F);
            double length = a.getFloat("length", 24.0F);
            // The front advances speed blocks per tick. With the defaults 1.2 and 24, it stands at
            // 12 blocks after 10 ticks, and at 21 ticks it reaches 25.2, which exceeds the length,
            // so the wave is removed.
            double front = ((int) level.m_46467_() - w.startedAt()) * speed;
            if (w.dim() != level.m_46472_() || front > length) {
                WAVES.remove(sp.m_20148_());
            } else {
                // Rotates dir a quarter turn in the horizontal plane; because dir has unit length,
                // s is measured in blocks across the front.
                Vec3 side = new Vec3(-w.dir().f_82481_, 0, w.dir().f_82479_);
                double half = a.getFloat("width", 7.0F) / 2.0;
                Vec3 c = w.from().m_82549_(w.dir().m_82490_(front));
                // Samples the front every 0.7 blocks. The default width 7 gives half 3.5, so about
                // eleven columns run from -3.5 to 3.5; floating-point drift may drop the last one.
                for (double s = -half; s <= half; s += 0.7) {
                    Vec3 p = c.m_82549_(side.m_82490_(s));
                    level.m_8767_(ParticleTypes.f_123769_, p.f_82479_, p.f_82480_ + 0.3, p.f_82481_, 3, 0.2, 0.6, 0.2,
                            0.1);
                    level.m_8767_(ParticleTypes.f_123772_, p.f_82479_, p.f_82480_ + 1.6, p.f_82481_, 1, 0.2, 0.3, 0.2,
                            0.02);
                }
                // The search radius is half + 1 around the front's centre, a little wider than the
                // drawn line.
                for (LivingEntity e : Ascended.enemies(sp, c, half + 1.0)) {
                    // Each entity is struck by a wave only once.
                    if (!w.hit().add(e.m_20148_())) {
                        continue;
                    }
                    Ascended.hit(sp, e, a.getFloat("damage", 12.0F));
                    e.m_20095_();
                    // Velocity is replaced, not added to: the push (default 1.8) along the wave's
                    // heading plus 0.5 upward.
                    e.m_20256_(w.dir().m_82490_(a.getFloat("push", 1.8F)).m_82520_(0.0, 0.5, 0.0));
                    e.f_19864_ = true;
                }
            }
        }
    }

    /** Swirls enemies toward the centre; every half second they are hurt and slowed. */
    private void whirl(ServerPlayer sp, ServerLevel level, Vec3 c, AspectTuning.Ability a) {
        // Shared by the undertow pool (secondary tuning) and the maelstrom (fourth tuning), each
        // with its own radius and damage.
        float r = a.getFloat("radius", 5.0F);
        // The caster's tick counter times 0.4 radians sets the ring's angle, so the ring turns as
        // ticks pass.
        double spin = sp.f_19797_ * 0.4;
        for (int i = 0; i < 8; i++) {
            double ang = spin + i * Math.PI / 4.0;
            // Eight particles sit 45° apart; i % 4 gives distances of r/4 to r, so with r 5 these
            // are 1.25, 2.5, 3.75 and 5, and i and i + 4 mirror each other.
            double d = r * ((i % 4) + 1) / 4.0;
            level.m_8767_(ParticleTypes.f_123769_, c.f_82479_ + Math.cos(ang) * d, c.f_82480_ + 0.2,
                    c.f_82481_ + Math.sin(ang) * d, 2, 0.1, 0.1, 0.1, 0.0);
        }
        level.m_8767_(ParticleTypes.f_123774_, c.f_82479_, c.f_82480_, c.f_82481_, 4, 0.3, 0.2, 0.3, 0.1);
        for (LivingEntity e : Ascended.enemies(sp, c, r)) {
            Vec3 to = c.m_82546_(e.m_20182_());
            Vec3 tangent = new Vec3(-to.f_82481_, 0, to.f_82479_).m_82541_().m_82490_(0.15);
            // The new velocity is 0.6 of the old one, plus 0.2 toward the centre, plus a 0.15
            // sideways swirl. The damping stops speed from building without limit under the
            // constant pull.
            e.m_20256_(e.m_20184_().m_82490_(0.6)
                    .m_82549_(to.m_82541_().m_82490_(0.2)).m_82549_(tangent));
            e.f_19864_ = true;
            // Every tenth tick of the caster's counter, each enemy inside is damaged (default 2)
            // and given a 20-tick effect. Since the effect outlasts the interval, it stays on
            // while the enemy remains in range.
            if (sp.f_19797_ % 10 == 0) {
                Ascended.hit(sp, e, a.getFloat("damage", 2.0F));
                e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 20, 2), sp);
            }
        }
    }

    /** Rain overhead; every second the caster is healed and nearby enemies are washed over. */
    private boolean delugeTick(ServerPlayer sp, ServerLevel level, AspectTuning.Ability a) {
        float r = a.getFloat("radius", 16.0F);
        // Rain particles spawn every other tick across half the radius each way, six blocks above
        // the caster.
        if (sp.f_19797_ % 2 == 0) {
            level.m_8767_(ParticleTypes.f_123804_, sp.m_20185_(), sp.m_20186_() + 6.0, sp.m_20189_(),
                    30, r / 2.0F, 1.0, r / 2.0F, 0.0);
        }
        // The heal and the wash happen once per 20 ticks. The return value is false either way,
        // and higherTick ignores it.
        if (sp.f_19797_ % 20 != 0) {
            return false;
        }
        // Resets the dryness counter, so an active deluge counts as being in water.
        DRY.put(sp.m_20148_(), 0);
        sp.m_5634_(a.getFloat("heal", 1.5F));
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), r)) {
            Ascended.hit(sp, e, a.getFloat("damage", 4.0F));
            e.m_20095_();
            e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30, 1), sp);
            level.m_8767_(ParticleTypes.f_123769_, e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_(),
                    15, 0.4, 0.5, 0.4, 0.1);
        }
        return false;
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Constant water breathing, with extra grace while in water.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 60, 0, true, false, true));
        if (sp.m_20069_()) {
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19593_, 60, 0, true, false, true));
        }

        // Dryness: seconds away from water add up; water nearby resets them.
        boolean wet = sp.m_20071_() || nearWater(sp);
        // Each dry call adds one second. With the default of 60, the penalties begin on the 60th
        // dry second, and the whisper repeats at 60, 90, 120 and so on.
        int dry = wet ? 0 : DRY.getOrDefault(sp.m_20148_(), 0) + 1;
        DRY.put(sp.m_20148_(), dry);
        if (dry >= tuning.flaw().getInt("dry_seconds", 60)) {
            // Each effect lasts 40 ticks and is reapplied every second, so it holds unbroken while
            // the player stays dry.
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 0, true, false, true));
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 0, true, false, true));
            if (dry % 30 == 0) {
                Spell.whisper(sp, "flaw.shadowslave.tidecaller");
            }
        }
    }

    /** Once dried out, essence regenerates at a reduced rate. */
    @Override
    public float essenceRegenMultiplier(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Reads the counter that tickSecond and delugeTick keep; at or past the threshold regen is
        // scaled by dry_regen (default 0.25), otherwise it is left unchanged.
        return DRY.getOrDefault(sp.m_20148_(), 0) >= tuning.flaw().getInt("dry_seconds", 60)
                ? tuning.flaw().getFloat("dry_regen", 0.25F) : 1.0F;
    }

    @Override
    public boolean ignoresDamage(ServerPlayer sp, DamageSource source) {
        return source.m_276093_(DamageTypes.f_268722_);
    }

    private static boolean nearWater(ServerPlayer sp) {
        BlockPos c = sp.m_20183_();
        // Scans a 7 by 4 by 7 box (196 positions): 3 blocks out on each side, 2 below and 1 above.
        // It returns on the first matching fluid.
        for (BlockPos p : BlockPos.m_121940_(c.m_7918_(-3, -2, -3), c.m_7918_(3, 1, 3))) {
            if (sp.m_9236_().m_6425_(p).m_205070_(FluidTags.f_13131_)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers a living target's position, then the block next to the struck face, and otherwise a
     * point half the range ahead horizontally (8 blocks at the default range of 16).
     */
    private static Vec3 aim(ServerPlayer sp, double range) {
        LivingEntity t = Targeting.lookTarget(sp, range);
        if (t != null) {
            return t.m_20182_();
        }
        BlockHitResult hit = Targeting.lookBlock(sp, range, ClipContext.Fluid.NONE);
        if (hit != null) {
            return Vec3.m_82539_(hit.m_82425_().m_121945_(hit.m_82434_()));
        }
        return sp.m_20182_().m_82549_(sp.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(range / 2.0));
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        // Clears every per-player entry, so a returning player starts with no pool, no wave and
        // zero dryness.
        POOLS.remove(sp.m_20148_());
        WAVES.remove(sp.m_20148_());
        DRY.remove(sp.m_20148_());
    }
}
