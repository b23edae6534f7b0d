package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.creature.CreatureRank;
import com.talnolix.creature.Creatures;
import com.talnolix.entity.WorldBossEntity;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

import org.joml.Vector3f;

/**
 * Hellbreaker — a melee brawler whose essence regenerates only while fighting.
 * Staggered foes (low health) can be finished off for extra healing and essence.
 */
public class Hellbreaker implements AspectBehavior {

    /**
     * Keys for the Buffs registry; the belch and berserk timers are started and checked only
     * through these names.
     */
    private static final String BELCH = "hellbreaker_belch";
    private static final String BERSERK = "hellbreaker_berserk";

    private static final DustParticleOptions BLOOD =
            new DustParticleOptions(new Vector3f(0.75f, 0.05f, 0.05f), 1.4f);

    // ---- per-player state (server memory; resets cleanly on logout) ----
    private static final Map<UUID, Long> LAST_FIGHT = new HashMap<>();
    /**
     * Players already told the flaw has kicked in; cleared whenever they are fighting again, so
     * the warning fires once per lull.
     */
    private static final Set<UUID> WARNED = new HashSet<>();
    /** A pending finisher: the staggered target that was hit and the tick of the hit. */
    private record Finish(UUID target, long tick) {}
    /**
     * At most one pending finisher per player; a later staggered hit replaces the earlier one.
     */
    private static final Map<UUID, Finish> FINISHING = new HashMap<>();

    /** live thrown shield — flies out to a measured reach, then comes back. */
    private record Shield(ResourceKey<Level> dim, Vec3 from, Vec3 dir, double reach,
                          int startedAt, Set<UUID> hitOut, Set<UUID> hitBack) {}
    /**
     * One shield per player; throwing again while one is in flight replaces it and resets both hit
     * sets.
     */
    private static final Map<UUID, Shield> SHIELDS = new HashMap<>();

    // ---------- ability dispatch ----------

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability a,
                       AspectTuning tuning) {
        // Slots 0-4 map to the five grimoire abilities; any other slot reports failure.
        return switch (slot) {
            case 0 -> bloodPunch(sp, a);
            case 1 -> shieldThrow(sp, a);
            case 2 -> flameBelch(sp, a);
            case 3 -> rendingSaw(sp, data, a);
            case 4 -> berserk(sp, a);
            default -> false;
        };
    }

    // ---- grimoire abilities ----

    /** Primary — a heavy punch at the looked-at foe that also splashes nearby enemies. */
    private boolean bloodPunch(ServerPlayer sp, AspectTuning.Ability a) {
        LivingEntity target = Targeting.lookTarget(sp, a.getFloat("range", 4f));
        if (target == null) {
            Spell.whisper(sp, "ability.shadowslave.hellbreaker.no_target");
            return false;
        }
        // Damage lands before the splash, so the splash loop reads the target's position after the
        // main hit.
        ServerLevel level = sp.m_284548_();
        Ascended.hit(sp, target, a.getFloat("damage", 10f));
        Ascended.push(target, sp.m_20182_(), 1.4); // knocked away from the caster

        Vec3 c = target.m_20182_();
        for (LivingEntity e : Ascended.enemies(sp, c, a.getFloat("radius", 3f))) {
            // The main target is skipped so it takes only the heavy hit, never the splash as well.
            if (e == target) continue;
            Ascended.hit(sp, e, a.getFloat("splash_damage", 6f));
            Ascended.push(e, c, 1.0);
        }
        level.m_8767_(BLOOD, c.f_82479_, c.f_82480_ + 1, c.f_82481_, 40, 0.8, 0.6, 0.8, 0);
        level.m_8767_(ParticleTypes.f_123813_, c.f_82479_, c.f_82480_ + 1, c.f_82481_, 1, 0, 0, 0, 0);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12314_, SoundSource.PLAYERS,
                1.5f, 0.6f);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS,
                0.5f, 1.4f);
        fought(sp);
        return true;
    }

    /** Secondary — a thrown shield: it flies out to where you aimed, then comes
     *  back to you. Hits each enemy once each way. */
    private boolean shieldThrow(ServerPlayer sp, AspectTuning.Ability a) {
        // Path and reach are fixed from the eye and look direction at throw time; later head
        // movement does not steer the outbound flight.
        Vec3 eye = sp.m_146892_();
        Vec3 dir = sp.m_20154_();
        double range = a.getFloat("range", 16f);
        // never fly far enough to punch through a wall you're aiming at
        HitResult wall = sp.m_9236_().m_45547_(new ClipContext(
                eye, eye.m_82549_(dir.m_82490_(range)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, sp));
        // A block hit stops the shield half a block short of the surface, never under 2 blocks. A
        // wall at 6.0 gives reach 5.5; one at 1.2 gives 2.
        double reach = wall.m_6662_() == HitResult.Type.MISS ? range
                : Math.max(2, wall.m_82450_().m_82554_(eye) - 0.5);
        SHIELDS.put(sp.m_20148_(), new Shield(sp.m_9236_().m_46472_(), eye, dir, reach,
                sp.f_19797_, new HashSet<>(), new HashSet<>()));
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12520_,
                SoundSource.PLAYERS, 1.2f, 0.6f);
        return true;
    }

    /** Tertiary — a cone of flame that sets foes alight and starts the belch buff. */
    private boolean flameBelch(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        Vec3 look = sp.m_20154_();
        float range = a.getFloat("range", 6f);
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), range)) {
            Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() / 2.0F, 0)
                    .m_82546_(sp.m_146892_()).m_82541_();
            // Dot product of unit vectors of at least 0.8 keeps foes within about 37 degrees of
            // the look direction, measured to their mid-height.
            if (to.m_82526_(look) < 0.8) continue; // narrow cone: dead ahead only
            Ascended.hit(sp, e, a.getFloat("damage", 4f));
            e.m_20254_(a.getInt("burn_seconds", 8));
        }
        // One particle burst per whole block of range, spread widening with distance; range 6
        // gives bursts at 1 to 6 blocks.
        for (int i = 1; i <= (int) range; i++) {
            Vec3 p = sp.m_146892_().m_82549_(look.m_82490_(i));
            level.m_8767_(ParticleTypes.f_123744_, p.f_82479_, p.f_82480_, p.f_82481_,
                    6, 0.15 * i, 0.15 * i, 0.15 * i, 0.03);
        }
        Buffs.start(sp, BELCH, a.getInt("duration", 160));
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11705_, SoundSource.PLAYERS,
                1.2f, 0.5f);
        return true;
    }

    /** Fourth — a saw strike on the looked-at foe; killing it refills essence and
     *  health. */
    private boolean rendingSaw(ServerPlayer sp, SoulData data, AspectTuning.Ability a) {
        LivingEntity target = Targeting.lookTarget(sp, a.getFloat("range", 4f));
        if (target == null) {
            Spell.whisper(sp, "ability.shadowslave.hellbreaker.no_target");
            return false;
        }
        ServerLevel level = sp.m_284548_();
        // players take a fixed amount; mighty foes take a capped share of their max health
        float dmg = target instanceof Player ? a.getFloat("player_damage", 12f)
                : mighty(target) ? Math.min(a.getFloat("boss_cap", 40f),
                        target.m_21233_() * a.getFloat("boss_share", 0.10f))
                : a.getFloat("damage", 30f);
        Ascended.hit(sp, target, dmg);
        level.m_8767_(BLOOD, target.m_20185_(), target.m_20186_() + 1, target.m_20189_(),
                60, 0.4, 0.6, 0.4, 0);
        level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + 1,
                target.m_20189_(), 30, 0.4, 0.6, 0.4, 0.4);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11998_, SoundSource.PLAYERS,
                1.5f, 0.6f);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12344_,
                SoundSource.PLAYERS, 1.5f, 0.5f);
        // Alive is checked after the hit, so only a kill by this strike refills.
        if (!target.m_6084_()) {
            // execute — reward with essence and health
            Abilities.giveEssence(sp, data, a.getFloat("essence_on_kill", 40));
            sp.m_5634_(a.getFloat("heal_on_kill", 4f));
            Spell.whisper(sp, "ability.shadowslave.rending_saw.refilled");
        }
        // Counts as fighting whether or not the strike killed.
        fought(sp);
        return true;
    }

    /** Fifth — berserk: strength, speed and resistance; while it lasts melee hits deal
     *  bonus damage and blast the enemies around the target. */
    private boolean berserk(ServerPlayer sp, AspectTuning.Ability a) {
        int ticks = a.getInt("duration", 300);
        Buffs.start(sp, BERSERK, ticks);
        // Effect amplifiers are zero-based, so strength_level 2 gives Strength II.
        sp.m_147207_(new MobEffectInstance(MobEffects.f_19600_, ticks,
                a.getInt("strength_level", 2) - 1), sp);
        sp.m_147207_(new MobEffectInstance(MobEffects.f_19596_, ticks, 1), sp);
        sp.m_147207_(new MobEffectInstance(MobEffects.f_19606_, ticks, 1), sp);
        sp.m_284548_().m_8767_(BLOOD, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                80, 0.6, 1.0, 0.6, 0);
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12363_,
                SoundSource.PLAYERS, 1.5f, 0.7f);
        return true;
    }

    // ---------- the Aspect kit ----------

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        ServerLevel level = sp.m_284548_();

        // PASSIVE — mark nearby staggered foes with a short effect.
        if (sp.f_19797_ % 10 == 0) {
            for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), 16)) {
                if (staggered(e))
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 15, 0, false, false));
            }
        }

        // STATUS — berserk putting off sparks: the broadcast cue that it's live.
        if (Buffs.active(sp, BERSERK) && sp.f_19797_ % 4 == 0) {
            level.m_8767_(BLOOD, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 3, 0.3, 0.6, 0.3, 0);
        }

        // SHIELD FLIGHT — fly out to the measured reach, then back to the thrower.
        Shield s = SHIELDS.get(sp.m_20148_());
        if (s == null) return;
        // Dimension change drops the shield, since its stored positions belong to the old level.
        if (s.dim() != level.m_46472_()) {
            SHIELDS.remove(sp.m_20148_());
            return;
        }
        // Damage tuning is read each tick, so changes apply mid-flight.
        AspectTuning.Ability a = tuning.secondary();
        int t = sp.f_19797_ - s.startedAt();
        // Outbound lasts ceil(reach / 1.6) ticks, at least 2, at 1.6 blocks per tick; the return
        // takes the same count. Reach 16 gives 10 ticks out and 10 back.
        int out = Math.max(2, (int) Math.ceil(s.reach() / 1.6));
        boolean back = t > out;
        Vec3 pos;
        if (!back) {
            pos = s.from().m_82549_(s.dir().m_82490_(Math.min(s.reach(), t * 1.6)));
        } else {
            Vec3 far = s.from().m_82549_(s.dir().m_82490_(s.reach()));
            // The return aims at the player's current eye, so the shield follows a moving thrower.
            Vec3 home = sp.m_146892_();
            // k goes from 0 at the far point to 1 on arrival, where the shield is removed without
            // a final hit check.
            double k = Math.min(1, (t - out) / (double) out);
            pos = far.m_82549_(home.m_82546_(far).m_82490_(k));
            if (k >= 1) {
                SHIELDS.remove(sp.m_20148_());
                level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11677_,
                        SoundSource.PLAYERS, 1f, 1.2f);
                return;
            }
        }
        level.m_8767_(ParticleTypes.f_123797_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 6, 0.3, 0.1, 0.3, 0.1);
        level.m_8767_(ParticleTypes.f_123766_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0, 0, 0, 0);
        // Separate sets let each enemy be hit once outbound and once on the return.
        Set<UUID> hit = back ? s.hitBack() : s.hitOut();
        for (LivingEntity e : Ascended.enemies(sp, pos, 1.3)) {
            if (!hit.add(e.m_20148_())) continue;
            Ascended.hit(sp, e, a.getFloat("damage", 8f));
            e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 40, 2), sp);
            level.m_5594_(null, e.m_20183_(), SoundEvents.f_12346_,
                    SoundSource.PLAYERS, 1f, 0.8f);
        }
        if (t % 4 == 0)
            level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_12317_, SoundSource.PLAYERS,
                    0.5f, 1.6f);
    }

    // ---- the combat hooks ----

    @Override
    public float onMeleeHit(ServerPlayer sp, LivingEntity target, float amount, AspectTuning tuning) {
        fought(sp);
        // The multiplier is applied before the berserk bonus, so the flat bonus is not doubled. 10
        // on a staggered foe while berserk gives 10*2+4 = 24.
        float out = amount;
        if (staggered(target)) {
            // finisher: bonus damage on a staggered target, remembered so onKill can reward it
            FINISHING.put(sp.m_20148_(), new Finish(target.m_20148_(), sp.m_9236_().m_46467_()));
            out *= tuning.flaw().getFloat("finisher_multiplier", 2f);
        }
        if (Buffs.active(sp, BERSERK)) out += tuning.fifth().getFloat("bonus_damage", 4f);
        return out;
    }

    @Override
    public void afterMeleeHit(ServerPlayer sp, LivingEntity target, float dealt, AspectTuning tuning) {
        ServerLevel level = sp.m_284548_();
        // while berserk, every hit blasts the enemies around the target.
        if (Buffs.active(sp, BERSERK)) {
            Vec3 c = target.m_20182_();
            for (LivingEntity e : Ascended.enemies(sp, c, tuning.fifth().getFloat("blast_radius", 3f))) {
                // The struck target is excluded; it already took the melee hit.
                if (e == target) continue;
                Ascended.hit(sp, e, tuning.fifth().getFloat("blast_damage", 8f));
                Ascended.push(e, c, 0.8);
            }
            level.m_8767_(ParticleTypes.f_123813_, c.f_82479_, c.f_82480_ + 1, c.f_82481_, 1, 0, 0, 0, 0);
        }
    }

    @Override
    public float onDealDamage(ServerPlayer sp, LivingEntity target, DamageSource source, float amount,
                              AspectTuning tuning) {
        fought(sp);
        // while the belch buff is up, hitting a burning foe grants absorption up to a cap.
        if (Buffs.active(sp, BELCH) && target.m_6060_() && amount > 0) {
            float max = tuning.tertiary() == null ? 16f : tuning.tertiary().getFloat("max_absorption", 16f);
            float per = tuning.tertiary() == null ? 2f : tuning.tertiary().getFloat("absorption_per_hit", 2f);
            if (sp.m_6103_() < max) sp.m_7911_(Math.min(max, sp.m_6103_() + per));
        }
        return amount;
    }

    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount, AspectTuning tuning) {
        // Only damage with an attacking entity counts; falls, fire and the like do not keep the
        // fight window open.
        if (source.m_7639_() != null) fought(sp); // taking punishment counts as fighting
        return amount;
    }

    /** A kill made by the finisher hit (within a tick of it) heals and grants essence;
     *  while berserk, any kill heals. */
    @Override
    public void onKill(ServerPlayer sp, SoulData data, LivingEntity victim, AspectTuning tuning) {
        ServerLevel level = sp.m_284548_();
        // Removed unconditionally, so a stale finisher never carries over to a later kill.
        Finish f = FINISHING.remove(sp.m_20148_());
        if (f != null && f.target().equals(victim.m_20148_())
                && level.m_46467_() - f.tick() <= 1L) {
            sp.m_5634_(tuning.flaw().getFloat("finisher_heal", 3f));
            Abilities.giveEssence(sp, data, tuning.flaw().getFloat("finisher_essence", 10));
            level.m_8767_(BLOOD, victim.m_20185_(), victim.m_20186_() + 1, victim.m_20189_(),
                    50, 0.5, 0.7, 0.5, 0);
            level.m_8767_(ParticleTypes.f_123750_, sp.m_20185_(), sp.m_20186_() + 2, sp.m_20189_(),
                    2, 0.3, 0.2, 0.3, 0);
            level.m_5594_(null, victim.m_20183_(), SoundEvents.f_12313_,
                    SoundSource.PLAYERS, 1.5f, 0.5f);
        }
        // The berserk heal stacks with the finisher reward on the same kill.
        if (Buffs.active(sp, BERSERK)) sp.m_5634_(tuning.fifth().getFloat("heal_on_kill", 4f));
    }

    // ---- the FLAW ----

    /** Essence regenerates only while fighting; outside the fight window it stops. */
    @Override
    public float essenceRegenMultiplier(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Outside the window regen is zero, not merely reduced.
        return fighting(sp, tuning) ? tuning.flaw().getFloat("fight_regen", 1.5f) : 0f;
    }

    /** Warn once after leaving the fight, silent while still fighting. */
    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        if (fighting(sp, tuning)) {
            WARNED.remove(sp.m_20148_());
            return;
        }
        // only warn while essence is below max — at full essence there's nothing to worry about
        if (data.getEssence() < Abilities.maxEssence(data)
                && WARNED.add(sp.m_20148_()))
            Spell.whisper(sp, "flaw.shadowslave.hellbreaker");
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        // Clears all per-player maps so the static state does not grow with logged-out players.
        LAST_FIGHT.remove(sp.m_20148_());
        WARNED.remove(sp.m_20148_());
        FINISHING.remove(sp.m_20148_());
        SHIELDS.remove(sp.m_20148_());
    }

    // ---- combat-state tracking ----

    private static void fought(ServerPlayer sp) {
        LAST_FIGHT.put(sp.m_20148_(), sp.m_9236_().m_46467_());
    }

    private static boolean fighting(ServerPlayer sp, AspectTuning tuning) {
        Long last = LAST_FIGHT.get(sp.m_20148_());
        // No recorded fight counts as not fighting; the window is in game ticks, 200 being 10
        // seconds.
        return last != null && sp.m_9236_().m_46467_() - last
                <= tuning.flaw().getInt("fight_window", 200);
    }

    /** Alive, not mighty, not a player, and at or below 20% of max health. */
    public static boolean staggered(LivingEntity e) {
        // Uses 20% of max health inclusive; a 20-health mob is staggered at 4 or below.
        return e.m_6084_() && !mighty(e) && !(e instanceof Player)
                && e.m_21223_() <= e.m_21233_() * 0.20f;
    }

    /** Bosses, players and creatures of rank GREAT or above. */
    static boolean mighty(LivingEntity e) {
        if (e instanceof WorldBossEntity || e instanceof Player) return true;
        if (e.m_19880_().contains("shadowslave.nightmare_boss")
                || e.m_19880_().contains("shadowslave.sn_boss")) return true;
        if (e.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)) return true;
        if (e instanceof Mob mob) {
            CreatureRank r = Creatures.rankOf(mob);
            // Relies on CreatureRank declaration order: GREAT and every later constant count as
            // mighty. Unranked mobs are not mighty.
            return r != null && r.ordinal() >= CreatureRank.GREAT.ordinal();
        }
        return false;
    }
}
