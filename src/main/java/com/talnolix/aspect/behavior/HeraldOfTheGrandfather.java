/*
 * Runs one player aspect in which summoned echoes and raised zombie husks form a flock that
 * spreads stacking Rot on enemies, while the player's own damage and several ability strengths
 * scale with how much of that flock is nearby. The use switch routes five ability slots to Call or
 * Mark, Chorus, Swell, Rising and Endless. Per tick, tick drives Chorus, Swell, the Endless haze
 * and Mark retargeting; per second, tickSecond ticks Rot, caches the bond, adjusts flock max
 * health and draws the meter. The static hooks onFlockHit, onCarrierDeath, onPoxwalkerHurt,
 * onPoxwalkerDeath and captureMultiplier share the same maps. Per-player state lives in static
 * maps keyed by player UUID (EXTRA by soul data) and is cleared in onLogout, while the mark
 * cooldown and one-time grants persist in the player's persistent tag.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuning.Ability;
import com.talnolix.aspect.AspectTuning.Params;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Transformations;
import com.talnolix.memory.EchoEntry;
import com.talnolix.memory.EchoForms;
import com.talnolix.memory.Echoes;
import com.talnolix.memory.Memories;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Herald of the Grandfather: a flock of echoes (and risen husks) that spreads Rot on what it hits. The herald's own
 * strength scales with how much of the flock is at hand.
 */
public class HeraldOfTheGrandfather implements AspectBehavior {

    /**
     * Memory ids checked by bell() and nurgle(), either held or worn as a curio, and granted once
     * by tickSecond.
     */
    public static final ResourceLocation BELL = TalnoLix.id("shepherds_bell");
    public static final ResourceLocation NURGLE = TalnoLix.id("mark_of_nurgle");

    /**
     * Echo form name that poxwalker() compares against EchoForms.formOf; such echoes add bite
     * stacks, resist hits and burst on death.
     */
    public static final String POXWALKER = "poxwalker";

    /** Tag on a raised husk. */
    public static final String HUSK_TAG = "shadowslave.plague_husk";

    /**
     * Persistent int key holding bit flags: 4 once the awaken message was shown, 1 once the Bell
     * was granted or owned, 2 likewise for the Mark of Nurgle.
     */
    private static final String GRANTED = "shadowslave_herald_of_the_grandfather";
    /**
     * Persistent long key holding the game time at which the Plague-Mark may be used again.
     */
    private static final String MARK_READY = GRANTED + "_mark_ready";

    /**
     * Buff names passed to Buffs.start, Buffs.active and Buffs.end; onLogout ends all four.
     */
    static final String CHORUS = "plague_chorus";
    static final String RISING = "plague_rising";
    static final String ENDLESS = "plague_endless";
    static final String MARKED = "plague_mark";

    /** Max-health modifier ids for the bond and Mark of Nurgle bonuses. */
    private static final UUID BOND_HEALTH = UUID.fromString("5a1f6b0e-7c3d-4e21-9b8a-2d6f0c1e9a01");
    /**
     * Fixed ids let setModifier find and replace its own modifier each second instead of stacking
     * a new one.
     */
    private static final UUID NURGLE_HEALTH = UUID.fromString("5a1f6b0e-7c3d-4e21-9b8a-2d6f0c1e9a02");

    /**
     * Green dust colours (RGB in 0..1) with particle sizes 1.4 and 1.8, used for Rot clouds and
     * for the darker burst and haze effects.
     */
    static final DustParticleOptions ROT = new DustParticleOptions(new Vector3f(0.45f, 0.78f, 0.18f), 1.4f);
    static final DustParticleOptions ROT_DARK = new DustParticleOptions(new Vector3f(0.25f, 0.40f, 0.10f), 1.8f);

    /** Rot stacks on one carrier and when they were last added. */
    private static final class Rot {
        /**
         * Mutable so infect and tickRot can change stacks in place without re-inserting into the
         * map.
         */
        int stacks;
        /**
         * Game time of the last infection or the last fade step; tickRot removes a stack once the
         * fade interval has passed since it.
         */
        long lastAdded;

        /**
         * Callers cap the stacks themselves; the constructor stores them unchecked.
         */
        Rot(int s, long t) {
            this.stacks = s;
            this.lastAdded = t;
        }
    }

    /** A plague-swollen echo, counting down to its burst. */
    private record Swelling(UUID echo, long burstAt) {}

    /** owner uuid -> (target uuid -> rot). */
    private static final Map<UUID, Map<UUID, Rot>> ROT_ON = new HashMap<>();
    /** target uuid -> the owner whose Rot it carries. */
    private static final Map<UUID, UUID> CARRIER = new HashMap<>();
    /** owner -> the target their Plague-Mark hunts. */
    private static final Map<UUID, UUID> PREY = new HashMap<>();
    /** owner -> the husks we raised. */
    private static final Map<UUID, List<UUID>> HUSKS = new HashMap<>();
    /** owner -> the echo currently swelling and when it bursts. */
    private static final Map<UUID, Swelling> SWELL = new HashMap<>();
    /** Whether Endless is running, so its end can be detected once the buff timed out. */
    private static final Map<UUID, Boolean> ENDLESS_ON = new HashMap<>();
    /** owner -> last computed bond, cached so a hit need not recompute it. */
    private static final Map<UUID, Float> BOND = new HashMap<>();
    /** Extra echo slots granted, per soul. */
    private static final Map<SoulData, Integer> EXTRA = new WeakHashMap<>();

    /**
     * False when the player has no soul data, so every hook gated on it does nothing for such
     * players.
     */
    public static boolean is(ServerPlayer sp) {
        return SoulDataHelper.get(sp).map(d -> Aspects.HERALD_OF_THE_GRANDFATHER.equals(d.getAspect())).orElse(false);
    }

    // ---- the flock -------------------------------------------------------------------------------------------------------------

    /** Echo cap by rank, plus the extra slots from the Bell and Endless. */
    public static int maxEchoes(SoulData data) {
        // Ranks are tested highest first and the first match wins, so a DIVINE soul gets
        // cap_divine even though it also passes every lower test.
        Params p = flaw();
        Rank r = data.getRank();
        int base = r.atLeast(Rank.DIVINE) ? p.getInt("cap_divine", 8)
                 : r.atLeast(Rank.SACRED) ? p.getInt("cap_sacred", 7)
                 : r.atLeast(Rank.SUPREME) ? p.getInt("cap_supreme", 6)
                 : r.atLeast(Rank.TRANSCENDENT) ? p.getInt("cap_transcendent", 5)
                 : r.atLeast(Rank.ASCENDED) ? p.getInt("cap_ascended", 4)
                 : r.atLeast(Rank.AWAKENED) ? p.getInt("cap_awakened", 3)
                 : p.getInt("cap_sleeper", 2);
        // Example with defaults: an ASCENDED soul holding the Bell has base 4 and EXTRA 1 from
        // refreshExtra, so 5; during Endless another 3 makes 8. A soul absent from EXTRA adds 0.
        return base + EXTRA.getOrDefault(data, 0);
    }

    /** Capture multiplier: higher on targets carrying this player's Rot, and higher still during Rising. */
    public static float captureMultiplier(ServerPlayer sp, Mob victim) {
        // Non-heralds return the neutral 1 so the caller's capture chance is unchanged.
        if (!is(sp)) return 1f;
        Params p = flaw();
        float mult = p.getFloat("capture_mult", 2.5f);

        // CARRIER holds only the last owner to infect the victim, so the contagion rate applies
        // only if that owner is this player.
        UUID carrier = CARRIER.get(victim.m_20148_());
        if (sp.m_20148_().equals(carrier)) {
            // The contagion value replaces the base 2.5 rather than adding to it; with Rising
            // active it is doubled, so 4 becomes 8.
            mult = p.getFloat("capture_mult_contagion", 4f);
            if (Buffs.active(sp, RISING)) {
                mult *= p.getFloat("rising_capture_mult", 2f);
            }
        }
        return mult;
    }

    /** Echoes in the same level and within flock range. */
    static List<Mob> flock(ServerPlayer sp) {
        // Bell raises the range from 32 to 48 blocks by default.
        double range = flockRange(sp);
        List<Mob> out = new ArrayList<>();
        for (Mob m : Echoes.findEchoes(sp)) {
            // Distance is compared against the range squared, avoiding a square root per echo;
            // echoes in another level never count.
            if (m.m_9236_() == sp.m_9236_() && m.m_20280_(sp) <= range * range) out.add(m);
        }
        return out;
    }

    /** Our risen husks, loaded and alive; dead or unloaded ones are dropped from the list. */
    static List<Mob> husks(ServerPlayer sp) {
        // HUSKS only holds ids; each call resolves them in the player's level and prunes the
        // stored list in place, so dead or unloaded husks are forgotten for good.
        List<UUID> ids = HUSKS.get(sp.m_20148_());
        List<Mob> out = new ArrayList<>();
        if (ids == null) return out;
        ServerLevel level = sp.m_284548_();
        for (var it = ids.iterator(); it.hasNext(); ) {
            Entity e = level.m_8791_(it.next());
            if (e instanceof Mob m && m.m_6084_()) {
                out.add(m);
            } else {
                it.remove();
            }
        }
        return out;
    }

    /** The whole flock: echoes first, then husks. */
    static List<Mob> everyone(ServerPlayer sp) {
        // flock returns a fresh list, so appending husks here changes nothing shared.
        List<Mob> all = flock(sp);
        all.addAll(husks(sp));
        return all;
    }

    private static double flockRange(ServerPlayer sp) {
        Params p = flaw();
        // Params values are floats, widened to double for the squared-distance test in flock.
        return bell(sp) ? p.getFloat("bell_flock_range", 48f) : p.getFloat("flock_range", 32f);
    }

    /** What the flock amounts to: the echoes, plus each husk at a fraction of an echo. */
    static float flockSize(ServerPlayer sp) {
        // Husks count partially: 2 echoes and 3 husks at the default 0.5 give 2 + 1.5 = 3.5.
        return flock(sp).size() + husks(sp).size() * flaw().getFloat("husk_counts", 0.5f);
    }

    /**
     * The herald's strength scale: from a floor (higher with the Bell) up to 1 as the flock fills.
     */
    public static float power(ServerPlayer sp) {
        Params p = flaw();
        // Bell lifts the floor so a lone herald still hits harder.
        float floor = bell(sp) ? p.getFloat("bell_floor", 0.45f) : p.getFloat("floor", 0.30f);
        // Clamped to at least 1 so a tuning value of 0 or below cannot divide by zero or make a
        // tiny flock count as full.
        float full = Math.max(1f, p.getFloat("full_flock", 3f));
        // Example: floor 0.30, full 3, flock size 1.5 gives n = 0.5 and power 0.30 + 0.70 * 0.5 =
        // 0.65; a flock of 3 or more gives exactly 1.
        float n = Math.min(1f, flockSize(sp) / full);
        return floor + (1f - floor) * n;
    }

    /** The bond bonus: grows with the flock's size and while transformed. Cached once a second. */
    static float bond(ServerPlayer sp) {
        // The cache is filled by tickSecond; before the first second for a player, the value is
        // computed on the spot and not stored.
        Float cached = BOND.get(sp.m_20148_());
        return cached != null ? cached : computeBond(sp);
    }

    private static float computeBond(ServerPlayer sp) {
        Params p = flaw();
        // One member is left out of the count, so a single echo gives no bond; clamped at 0 for an
        // empty flock.
        int others = Math.max(0, everyone(sp).size() - 1);
        // Example: 4 members give 3 others, 3 * 0.1 = 0.3, under the 0.5 cap; transformed adds
        // 0.25 for 0.55, which may exceed the cap since the form bonus is added after clamping.
        float b = Math.min(p.getFloat("bond_cap", 0.5f), others * p.getFloat("bond_per", 0.1f));
        if (com.talnolix.aspect.Transformations.active(sp)) {
            b += p.getFloat("form_bond", 0.25f);
        }
        return b;
    }

    private static boolean bell(ServerPlayer sp) {
        return Memories.isHeld(sp, BELL) || Memories.isWornCurio(sp, BELL);
    }

    static boolean nurgle(ServerPlayer sp) {
        return Memories.isHeld(sp, NURGLE) || Memories.isWornCurio(sp, NURGLE);
    }

    static boolean poxwalker(Entity e) {
        // Requires both the echo tag and the poxwalker form, so a husk or foreign mob with that
        // form does not count.
        return e instanceof Mob m
                && m.m_19880_().contains("shadowslave.echo")
                && POXWALKER.equals(EchoForms.formOf(m));
    }

    /** Echoes and husks allied to this player. */
    static boolean ours(ServerPlayer sp, Entity e) {
        if (!(e instanceof Mob m)) return false;
        // Allies.allyOf must name this player; anything allied to someone else or unallied is
        // treated as a possible target.
        if (!sp.m_20148_().equals(Allies.allyOf(m))) return false;
        // Covers both echoes and raised husks, the two kinds of flock member.
        return m.m_19880_().contains("shadowslave.echo") || m.m_19880_().contains(HUSK_TAG);
    }

    // ---- plague ----------------------------------------------------------------------------------------------------------------

    /**
     * Passes Rot to a target: +{@code n} stacks, up to the cap. What the Rot does each second is done by {@link #tickRot}.
     *
     * The player and our own flock are never infected.
     */
    static void infect(ServerPlayer sp, LivingEntity t, int n) {
        // Ignores zero or negative stacks, dead targets, the player and anything in the player's
        // own flock.
        if (n <= 0 || !t.m_6084_() || t == sp || ours(sp, t)) return;

        Params p = flaw();
        // Stack cap is 10 by default, 15 while the Mark of Nurgle is held or worn.
        int max = nurgle(sp) ? p.getInt("nurgle_contagion_max", 15) : p.getInt("contagion_max", 10);
        // Rot timing uses level game time, which tickRot compares against the fade interval.
        long now = sp.m_284548_().m_46467_();

        // The per-owner map is created on first infection; tickRot removes it again once it
        // empties.
        Map<UUID, Rot> mine = ROT_ON.computeIfAbsent(sp.m_20148_(), k -> new HashMap<>());
        Rot r = mine.get(t.m_20148_());
        if (r == null) {
            // A new carrier starts at min(cap, n); an existing one adds n and is clamped, e.g. 9 +
            // 2 with cap 10 gives 10, and either way the fade timer restarts.
            mine.put(t.m_20148_(), new Rot(Math.min(max, n), now));
        } else {
            r.stacks = Math.min(max, r.stacks + n);
            r.lastAdded = now;
        }
        // Overwrites any earlier owner, so the last herald to infect a target decides whose
        // capture bonus it gives.
        CARRIER.put(t.m_20148_(), sp.m_20148_());

        // Short 30-tick effect renewed by each infection, so it stays on only while Rot keeps
        // being applied.
        t.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 30, 0, false, true, true));

        // Particles sit at 60% of the target's height; their count grows with the stacks just
        // added, e.g. 2 stacks give 7.
        Vec3 c = t.m_20182_().m_82520_(0, t.m_20206_() * 0.6, 0);
        sp.m_284548_().m_8767_(ROT, c.f_82479_, c.f_82480_, c.f_82481_, 3 + n * 2, 0.3, 0.3, 0.3, 0.0);
    }

    /** Like {@link #infect}, scaled by power, at least one stack. */
    static void infectScaled(ServerPlayer sp, LivingEntity t, int n) {
        // Example: n 2 at power 0.65 rounds 1.3 to 1; at power 1 it stays 2. Never below 1, so a
        // weak flock still infects.
        infect(sp, t, Math.max(1, Math.round(n * power(sp))));
    }

    static int stacks(UUID owner, UUID victim) {
        Map<UUID, Rot> mine = ROT_ON.get(owner);
        if (mine == null) return 0;
        Rot r = mine.get(victim);
        // Returns 0 for an unknown owner or victim rather than null.
        return r == null ? 0 : r.stacks;
    }

    /**
     * Ticks the disease: every carrier takes damage, stacks fade when not refreshed, and the flock is healed by part of the
     * damage dealt.
     */
    private static void tickRot(ServerPlayer sp, Params p) {
        // Called from tickSecond, so each pass here is one second of disease.
        Map<UUID, Rot> mine = ROT_ON.get(sp.m_20148_());
        if (mine == null || mine.isEmpty()) return;

        ServerLevel level = sp.m_284548_();
        long now = level.m_46467_();
        float per = p.getFloat("contagion_damage", 0.6f);
        int fade = p.getInt("contagion_fade", 60);
        // Nurgle doubles the fade interval by default, 60 to 120 ticks, so stacks linger twice as
        // long.
        if (nurgle(sp)) fade = Math.round(fade * p.getFloat("nurgle_fade_mult", 2f));

        float dealt = 0f;
        for (var it = mine.entrySet().iterator(); it.hasNext(); ) {
            var en = it.next();
            Rot r = en.getValue();

            Entity e = level.m_8791_(en.getKey());
            // Entries for missing, dead or stackless targets are dropped through the iterator, the
            // only safe way to remove while looping.
            if (!(e instanceof LivingEntity t) || !t.m_6084_() || r.stacks <= 0) {
                it.remove();
                // CARRIER is cleared here only when the entity is gone or dead.
                if (e == null || !e.m_6084_()) CARRIER.remove(en.getKey());
                continue;
            }

            float before = t.m_21223_();
            // Damage is 0.6 per stack by default, so 5 stacks deal 3 per second.
            Ascended.hit(sp, t, per * r.stacks);
            // Counts the actual health lost, not the damage requested, so resisted or absorbed
            // damage gives no healing.
            dealt += Math.max(0f, before - t.m_21223_());

            Vec3 c = t.m_20182_().m_82520_(0, t.m_20206_() * 0.5, 0);
            level.m_8767_(ROT, c.f_82479_, c.f_82480_, c.f_82481_, 2 + r.stacks, 0.3, 0.4, 0.3, 0.0);
            // Heavy carriers of 5 or more stacks get an extra particle burst.
            if (r.stacks >= 5) {
                level.m_8767_(ParticleTypes.f_123753_, c.f_82479_, c.f_82480_, c.f_82481_, 2, 0.2, 0.2, 0.2, 0.0);
            }

            // At most one stack fades per pass, and lastAdded is moved forward so the next stack
            // needs another full interval; fresh infection keeps resetting it.
            if (now - r.lastAdded >= fade) {
                r.stacks--;
                r.lastAdded = now;
            }
        }
        // Dropping the empty owner map keeps ROT_ON from collecting entries for idle players.
        if (mine.isEmpty()) ROT_ON.remove(sp.m_20148_());

        if (dealt > 0f) {
            List<Mob> flock = everyone(sp);
            if (!flock.isEmpty()) {
                // Example: 6 health dealt at rot_heal 0.5 gives 3, split over 3 members for 1
                // each; members already at full health get nothing and their share is not
                // redistributed.
                float each = dealt * p.getFloat("rot_heal", 0.5f) / flock.size();
                for (Mob m : flock) {
                    if (m.m_21223_() < m.m_21233_()) m.m_5634_(each);
                }
            }
        }
    }

    // ---- primary: Call the Flock -----------------------------------------------------------------------------------------------

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, Ability ability, AspectTuning tuning) {
        // Slot 0 has two modes: sneaking fires the Plague-Mark, otherwise Call the Flock. Unknown
        // slots report failure.
        return switch (slot) {
            case 0 -> sp.m_6144_() ? mark(sp, ability) : call(sp, data, ability);
            case 1 -> chorus(sp, ability);
            case 2 -> swell(sp, ability);
            case 3 -> rising(sp, ability);
            case 4 -> endless(sp, data, ability);
            default -> false;
        };
    }

    /**
     * Summons resting echoes up to the active cap, skipping any still reforming. Returns how many came.
     */
    static int callAll(ServerPlayer sp, SoulData data) {
        // The cap comes from Echoes.maxActive, not from maxEchoes directly.
        int cap = Echoes.maxActive(data);
        long now = sp.m_284548_().m_46467_();
        List<EchoEntry> list = data.getEchoes();

        int out = 0;
        // Already-summoned echoes use up the cap first, so only free slots are filled.
        for (EchoEntry e : list) if (e.summoned) out++;

        int came = 0;
        // Walks the list in stored order, so earlier entries are summoned first once the cap
        // allows.
        for (int i = 0; i < list.size() && out < cap; i++) {
            EchoEntry e = list.get(i);
            // Entries with a reformAt still in the future are skipped until that game time passes.
            if (e.summoned || e.reformAt > now) continue;

            Echoes.summon(sp, i);
            // Summoning may fail, so success is read back from the entry rather than assumed.
            if (list.get(i).summoned) {
                out++;
                came++;
            }
        }
        return came;
    }

    private boolean call(ServerPlayer sp, SoulData data, Ability ability) {
        if (data.getEchoes().isEmpty()) {
            Spell.whisper(sp, "aspect.shadowslave.herald_of_the_grandfather.no_echoes");
            return false;
        }

        ServerLevel level = sp.m_284548_();

        // Call first tries to bring in resting echoes; only if none come does it fall through to
        // rallying those already out.
        int came = callAll(sp, data);
        float p = power(sp);

        if (came > 0) {
            for (Mob m : flock(sp)) {
                Vec3 c = m.m_20182_();
                level.m_8767_(ROT_DARK, c.f_82479_, c.f_82480_ + 0.5, c.f_82481_, 20, 0.6, 0.6, 0.6, 0.0);
                // Each echo in flock range infects enemies within 3 blocks of itself, scaled by
                // power.
                for (LivingEntity e : Ascended.enemies(sp, c, ability.getFloat("arrive_radius", 3f))) {
                    infectScaled(sp, e, ability.getInt("arrive_stacks", 2));
                }
            }
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12644_, SoundSource.PLAYERS, 0.8f, 0.6f);
            Spell.whisper(sp, "aspect.shadowslave.herald_of_the_grandfather.called", came);
            return true;
        }

        // The rally uses every found echo regardless of flock range, unlike flock().
        List<Mob> flock = Echoes.findEchoes(sp);
        if (flock.isEmpty()) {
            Spell.whisper(sp, "aspect.shadowslave.herald_of_the_grandfather.none_ready");
            return false;
        }

        // Example: rally_duration 160 at power 0.65 gives 104 ticks; the floor of 40 keeps very
        // weak flocks from getting a near-zero buff.
        int ticks = Math.max(40, Math.round(ability.getInt("rally_duration", 160) * p));
        double far = ability.getFloat("rally_distance", 12f);
        for (Mob m : flock) {
            // Echoes too far away are pulled to a random point on a 1.5-block circle around the
            // player, but only if in the same level; those in another level stay put yet still
            // receive the buffs and heal.
            if (m.m_9236_() != sp.m_9236_() || m.m_20280_(sp) > far * far) {
                if (m.m_9236_() == sp.m_9236_()) {
                    double ang = sp.m_217043_().m_188500_() * Math.PI * 2;
                    m.m_6021_(sp.m_20185_() + Math.cos(ang) * 1.5, sp.m_20186_(), sp.m_20189_() + Math.sin(ang) * 1.5);
                }
            }
            m.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ticks, 0, false, true));
            m.m_7292_(new MobEffectInstance(MobEffects.f_19600_, ticks, 0, false, true));
            // Heals a quarter of max health at full power, less on a smaller flock.
            m.m_5634_(m.m_21233_() * ability.getFloat("rally_heal", 0.25f) * p);
            level.m_8767_(ROT, m.m_20185_(), m.m_20186_() + 1.0, m.m_20189_(), 12, 0.4, 0.6, 0.4, 0.0);
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11699_, SoundSource.PLAYERS, 1f, 0.6f);
        Spell.whisper(sp, "aspect.shadowslave.herald_of_the_grandfather.rally", flock.size());
        return true;
    }

    // ---- primary (sneaking): the Plague-Mark -----------------------------------------------------------------------------------

    private boolean mark(ServerPlayer sp, Ability ability) {
        long now = sp.m_284548_().m_46467_();
        // A missing key reads as 0, so a first use is never blocked.
        long ready = persisted(sp).m_128454_(MARK_READY);
        if (now < ready) {
            // Converts remaining ticks to seconds rounding up, e.g. 35 ticks left shows 2.
            Spell.whisper(sp, "aspect.shadowslave.herald_of_the_grandfather.mark_wait", (ready - now) / 20 + 1);
            return false;
        }

        // The cooldown is written only after a target is found, so a miss costs nothing.
        LivingEntity t = looked(sp, ability.getFloat("mark_range", 32f));
        if (t == null) {
            Spell.whisper(sp, "aspect.shadowslave.herald_of_the_grandfather.mark_none");
            return false;
        }

        persisted(sp).m_128356_(MARK_READY, now + ability.getInt("mark_cooldown", 160));
        // Only one prey per owner; a new mark replaces the old one and restarts the MARKED buff.
        PREY.put(sp.m_20148_(), t.m_20148_());
        Buffs.start(sp, MARKED, ability.getInt("mark_duration", 200));

        // Marks the prey with an effect for as long as the Mark lasts.
        t.m_7292_(new MobEffectInstance(MobEffects.f_19619_, ability.getInt("mark_duration", 200), 0, false, false));
        infectScaled(sp, t, ability.getInt("mark_stacks", 2));

        // Every flock member, husks included, is told to target the prey at once; tick keeps
        // re-pointing them.
        for (Mob m : everyone(sp)) m.m_6710_(t);

        sp.m_284548_().m_5594_(null, t.m_20183_(), SoundEvents.f_12619_, SoundSource.PLAYERS, 1f, 0.6f);
        Spell.whisper(sp, "aspect.shadowslave.herald_of_the_grandfather.marked", t.m_5446_());
        return true;
    }

    /** What the flock is hunting, while the Mark stands. */
    static LivingEntity prey(ServerPlayer sp) {
        // The prey counts only while the MARKED buff runs and the entity is loaded in the player's
        // level and alive; otherwise null.
        if (!Buffs.active(sp, MARKED)) return null;
        UUID id = PREY.get(sp.m_20148_());
        if (id == null) return null;
        Entity e = sp.m_284548_().m_8791_(id);
        return e instanceof LivingEntity t && t.m_6084_() ? t : null;
    }

    /** A hit by any of our flock: the mark's bounty if it struck the prey, plus whatever the bond adds, and Rot either way. */
    static float onFlockHit(ServerPlayer sp, Mob attacker, LivingEntity target, float amount) {
        AspectTuning tuning = AspectTuningLoader.get(Aspects.HERALD_OF_THE_GRANDFATHER);
        Params p = tuning.flaw();

        // The bond adds on top of 1, e.g. bond 0.3 makes every flock hit 1.3 times as strong.
        float mult = 1f + bond(sp);
        int stacks = p.getInt("carrier_stacks", 1);

        LivingEntity prey = prey(sp);
        if (prey != null && prey == target) {
            mult += tuning.primary().getFloat("mark_bonus", 0.3f);
            // On the prey, stacks are replaced rather than added to: 2 instead of 1. Example: bond
            // 0.3 on the prey gives 1.6x.
            stacks = tuning.primary().getInt("mark_hit_stacks", 2);
        }

        // Poxwalker bites add one more, so a poxwalker hitting the prey lays 3 stacks.
        if (poxwalker(attacker)) stacks += p.getInt("pox_bite_stacks", 1);

        infect(sp, target, stacks);

        // During Endless the Rot also spreads to enemies around the one struck.
        if (Buffs.active(sp, ENDLESS)) {
            float r = tuning.fifth().getFloat("spread_radius", 3f);
            for (LivingEntity e : Ascended.enemies(sp, target.m_20182_(), r)) {
                // The struck target is skipped because it was infected just above; neighbours get
                // the Endless spread stacks unscaled.
                if (e != target) infect(sp, e, tuning.fifth().getInt("spread_stacks", 1));
            }
        }

        return amount * mult;
    }

    // ---- hooks -----------------------------------------------------------------------------------------------------------------

    @Override
    public float onDealDamage(ServerPlayer sp, LivingEntity target, DamageSource source,
                              float amount, AspectTuning tuning) {
        // Every hit the herald deals is multiplied by power, so an empty flock leaves only the
        // 0.30 floor, or 0.45 with the Bell.
        return amount * power(sp);
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Chorus visuals run every tick while the buff lasts; its pulses come from the remaining
        // time inside tickChorus.
        if (Buffs.active(sp, CHORUS)) tickChorus(sp, tuning.secondary());
        // Runs every tick, so a swelling echo is checked and can burst on the exact tick it is
        // due.
        tickSwell(sp, tuning.tertiary());

        // Endless leaves a dark haze under the flock for as long as it holds.
        if (Buffs.active(sp, ENDLESS)) {
            // Haze is drawn every fourth player tick to limit particle traffic.
            if (sp.f_19797_ % 4 == 0) {
                for (Mob m : everyone(sp)) {
                    sp.m_284548_().m_8767_(ROT_DARK, m.m_20185_(), m.m_20186_() + 0.1, m.m_20189_(),
                            2, m.m_20205_() / 2, 0.05, m.m_20205_() / 2, 0.0);
                }
            }
        } else if (ENDLESS_ON.containsKey(sp.m_20148_())) {
            // Buffs gives no end callback here, so ENDLESS_ON marks that Endless was started and
            // its end is noticed on the first tick without the buff.
            endEndless(sp, data);
        }

        // While the Mark stands, the flock is pointed back at the prey every 10 ticks.
        LivingEntity prey = prey(sp);
        // Re-pointing happens every 10 ticks, and only for members whose current target is
        // something else.
        if (prey != null && sp.f_19797_ % 10 == 0) {
            for (Mob m : everyone(sp)) {
                if (m.m_5448_() != prey) m.m_6710_(prey);
            }
        } else if (prey == null) {
            // A lost, dead or expired prey is forgotten so PREY does not hold stale ids.
            PREY.remove(sp.m_20148_());
        }
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        CompoundTag tag = persisted(sp);
        Params p = tuning.flaw();

        // A missing key reads as 0, so all three steps below are tried on the first second.
        int got = tag.m_128451_(GRANTED);
        if ((got & 4) == 0) {
            Spell.say(sp, "aspect.shadowslave.herald_of_the_grandfather.awaken");
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11699_, SoundSource.PLAYERS, 0.8f, 0.5f);
            got |= 4;
        }
        // Each grant bit is set only once the memory was granted or is already owned; until then
        // the grant is retried every second.
        if ((got & 1) == 0 && (Memories.grant(sp, BELL, true) || data.ownedMemory(BELL) != null)) got |= 1;
        if ((got & 2) == 0 && (Memories.grant(sp, NURGLE, true) || data.ownedMemory(NURGLE) != null)) got |= 2;
        // Written back even when unchanged, keeping the key present.
        tag.m_128405_(GRANTED, got);

        // EXTRA is refreshed before anything reads the echo cap, so picking up or dropping the
        // Bell takes effect within a second.
        refreshExtra(sp, data);
        tickRot(sp, p);

        // The flock loses these two effects, regenerates under the Mark of Nurgle, and gets the bond and Nurgle health bonuses.
        float bond = computeBond(sp);
        // This cache is what bond() returns on flock hits until the next second.
        BOND.put(sp.m_20148_(), bond);
        boolean marked = nurgle(sp);
        float nurgleHp = marked ? p.getFloat("nurgle_health", 0.25f) : 0f;

        for (Mob m : everyone(sp)) {
            // Strips these two effects from the flock every second; infect's own 30-tick effect is
            // one of them.
            m.m_21195_(MobEffects.f_19614_);
            m.m_21195_(MobEffects.f_19615_);
            if (marked && m.m_21223_() < m.m_21233_()) {
                m.m_5634_(p.getFloat("nurgle_regen", 0.5f));
            }

            AttributeInstance hp = m.m_21051_(Attributes.f_22276_);
            // Mobs without the max-health attribute get neither bonus.
            if (hp == null) continue;
            setModifier(m, hp, BOND_HEALTH, "Plague-Carriers", bond);
            setModifier(m, hp, NURGLE_HEALTH, "Mark of Nurgle", nurgleHp);
        }

        showFlock(sp, data, p);
    }

    private static void setModifier(Mob m, AttributeInstance hp, UUID id, String name, float amount) {
        AttributeModifier old = hp.m_22111_(id);
        // Skips work when nothing would change: no modifier and a zero amount, or an existing one
        // within 0.001 of the new amount.
        if (old == null ? amount <= 0f : Math.abs(old.m_22218_() - amount) < 0.001) return;

        // The health fraction is taken before the change and reapplied after, so the mob keeps its
        // proportion of health.
        float frac = m.m_21223_() / m.m_21233_();
        if (old != null) hp.m_22120_(id);
        if (amount > 0f) {
            // MULTIPLY_BASE adds amount times the base value; example: base 20 with bond 0.5 gives
            // max 30, and a mob at 10/20 ends at 15/30.
            hp.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.MULTIPLY_BASE));
        }
        // Never set below 1 health, so resizing cannot kill the mob.
        m.m_21153_(Math.max(1f, frac * m.m_21233_()));
    }

    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount,
                              AspectTuning tuning) {
        // With Nurgle, incoming damage is cut by 15% by default, e.g. 10 becomes 8.5.
        return nurgle(sp) ? amount * (1f - tuning.flaw().getFloat("nurgle_resist", 0.15f)) : amount;
    }

    /** Poxwalkers shrug off part of every hit. */
    static float onPoxwalkerHurt(ServerPlayer sp, float amount) {
        // Example: a 10-damage hit on a poxwalker becomes 8 at the default 0.2.
        return amount * (1f - flaw().getFloat("pox_resist", 0.2f));
    }

    /** A dying poxwalker bursts and spreads Rot around it; twice as much under the Mark of Nurgle. */
    static void onPoxwalkerDeath(ServerPlayer sp, Mob m) {
        Params p = flaw();
        int stacks = p.getInt("pox_burst_stacks", 3);
        // Default burst lays 3 stacks within 3 blocks, 6 with Nurgle, centred at the body's
        // mid-height.
        if (nurgle(sp)) stacks *= 2;
        float r = p.getFloat("pox_burst_radius", 3f);
        Vec3 c = m.m_20182_().m_82520_(0, m.m_20206_() / 2, 0);
        // Stacks are not scaled by power here, unlike most other sources.
        for (LivingEntity e : Ascended.enemies(sp, c, r)) infect(sp, e, stacks);

        ServerLevel level = sp.m_284548_();
        level.m_8767_(ROT_DARK, c.f_82479_, c.f_82480_, c.f_82481_, 40, r / 2, r / 3, r / 2, 0.0);
        level.m_8767_(ParticleTypes.f_123753_, c.f_82479_, c.f_82480_, c.f_82481_, 20, r / 2, r / 3, r / 2, 0.1);
        level.m_5594_(null, m.m_20183_(), SoundEvents.f_12388_, SoundSource.PLAYERS, 1.5f, 0.5f);
    }

    /** Action-bar meter of the flock, its husks, power and bond. Hidden while transformed. */
    private static void showFlock(ServerPlayer sp, SoulData data, Params p) {
        // Nothing is drawn while transformed.
        if (Transformations.active(sp)) return;
        int out = flock(sp).size();
        int husks = husks(sp).size();
        // Example: power 0.65 shows 65% in yellow; 100% turns green, below 60% red.
        int pct = Math.round(power(sp) * 100f);
        // A second translation key is used when husks exist so the line can list them; both keys
        // get the same arguments: echoes out, active cap, husks, power percent and bond percent.
        Component line = Component.m_237110_(husks > 0 ? "aspect.shadowslave.herald_of_the_grandfather.meter_husks"
                        : "aspect.shadowslave.herald_of_the_grandfather.meter",
                out, Echoes.maxActive(data), husks, pct, Math.round(bond(sp) * 100f))
                .m_130940_(pct >= 100 ? ChatFormatting.GREEN : pct >= 60 ? ChatFormatting.YELLOW : ChatFormatting.RED);
        sp.m_5661_(line, true);
    }

    // ---- secondary: Plague Chorus ----------------------------------------------------------------------------------------------

    private boolean chorus(ServerPlayer sp, Ability ability) {
        // Recasting while Chorus runs fails, so the buff cannot be refreshed early.
        if (Buffs.active(sp, CHORUS)) return false;
        // Needs at least one echo in range or husk, since the Chorus works through flock members.
        if (everyone(sp).isEmpty()) {
            Spell.whisper(sp, "aspect.shadowslave.herald_of_the_grandfather.chorus_alone");
            return false;
        }
        Buffs.start(sp, CHORUS, ability.getInt("duration", 200));
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11772_, SoundSource.PLAYERS, 1.2f, 0.5f);
        Spell.whisper(sp, "aspect.shadowslave.herald_of_the_grandfather.chorus");
        return true;
    }

    /** The Chorus around each flock member: on every interval it lays Rot on enemies near it and mends it. */
    private static void tickChorus(ServerPlayer sp, Ability ability) {
        ServerLevel level = sp.m_284548_();
        float r = ability.getFloat("radius", 3f);
        // Pulses key off the remaining buff time, so with a 20-tick interval they fire whenever
        // the remaining count is a multiple of 20.
        int left = Buffs.remaining(sp, CHORUS);

        List<Mob> all = everyone(sp);
        for (Mob m : all) {
            level.m_8767_(ROT, m.m_20185_(), m.m_20186_() + 0.3, m.m_20189_(), 4, r / 2, 0.3, r / 2, 0.0);
            // Now and then a few extra particles at head height.
            if (sp.m_217043_().m_188503_(3) == 0) {
                level.m_8767_(ParticleTypes.f_123763_, m.m_20185_(), m.m_20186_() + m.m_20206_() * 0.8, m.m_20189_(),
                        2, 0.2, 0.1, 0.2, 0.02);
            }
        }

        if (left % ability.getInt("interval", 20) != 0) return;

        float p = power(sp);
        for (Mob m : all) {
            for (LivingEntity e : Ascended.enemies(sp, m.m_20182_(), r)) infectScaled(sp, e, ability.getInt("stacks", 1));
            // Mending scales with power, e.g. 1.5 at full power, about 0.98 at power 0.65.
            m.m_5634_(ability.getFloat("mend", 1.5f) * p);
            m.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 30, 0, false, false));
        }
    }

    // ---- tertiary: Swell ---------------------------------------------------------------------------------------------------------

    private boolean swell(ServerPlayer sp, Ability ability) {
        // Only one swelling per owner; a new Swell fails until the current one bursts or is
        // forgotten.
        if (SWELL.containsKey(sp.m_20148_())) return false;

        // Falls back to the nearest echo in range when none is near the look ray.
        Mob m = lookedEcho(sp, ability.getFloat("range", 16f));
        if (m == null) {
            Spell.whisper(sp, "aspect.shadowslave.herald_of_the_grandfather.swell_none");
            return false;
        }

        long at = sp.m_284548_().m_46467_() + ability.getInt("delay", 30);
        // The burst tick is fixed now; tickSwell compares game time against it.
        SWELL.put(sp.m_20148_(), new Swelling(m.m_20148_(), at));

        // Slowed hard until the burst.
        m.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ability.getInt("delay", 30), 3, false, false));

        // Returns true even though the damage comes later, on the burst tick.
        sp.m_284548_().m_5594_(null, m.m_20183_(), SoundEvents.f_12291_, SoundSource.PLAYERS, 1.5f, 0.5f);
        return true;
    }

    // ---- fourth: Plague Rising -------------------------------------------------------------------------------------------------

    private boolean rising(ServerPlayer sp, Ability ability) {
        // Recasting while Rising runs fails, so its duration cannot be extended.
        if (Buffs.active(sp, RISING)) return false;

        Buffs.start(sp, RISING, ability.getInt("duration", 500));

        ServerLevel level = sp.m_284548_();
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12598_, SoundSource.PLAYERS, 1.5f, 0.4f);
        level.m_8767_(ROT_DARK, sp.m_20185_(), sp.m_20186_() + 0.1, sp.m_20189_(), 80, 6.0, 0.1, 6.0, 0.0);

        Spell.whisper(sp, "aspect.shadowslave.herald_of_the_grandfather.rising");
        return true;
    }

    /** A carrier died: tries a capture if our flock killed it, raises a husk during Rising, and clears its Rot. */
    static void onCarrierDeath(ServerPlayer sp, LivingEntity dead, Entity killer) {
        UUID id = dead.m_20148_();

        // Capture and husk raising require the aspect; Rot cleanup below runs regardless.
        if (is(sp)) {
            AspectTuning tuning = AspectTuningLoader.get(Aspects.HERALD_OF_THE_GRANDFATHER);

            // Killed by our flock: try to capture it as an echo.
            if (killer != sp && killer != null && ours(sp, killer) && dead instanceof Mob m) {
                Echoes.tryCapture(sp, m);
            }

            // Rising: a carrier dying in range comes back as a husk.
            if (Buffs.active(sp, RISING) && dead.m_9236_() == sp.m_9236_()
                    && dead.m_20280_(sp) <= sq(tuning.fourth().getFloat("range", 24f))) {
                // Range is compared squared; husks rise at the carrier's death position, capped by
                // raiseHusk.
                raiseHusk(sp, dead.m_20182_(), tuning.fourth());
            }
        }

        // Clears the dead entity's Rot and carrier entry so tickRot and captureMultiplier stop
        // seeing it.
        Map<UUID, Rot> mine = ROT_ON.get(sp.m_20148_());
        if (mine != null) mine.remove(id);
        CARRIER.remove(id);
    }

    private static void raiseHusk(ServerPlayer sp, Vec3 at, Ability ability) {
        // husks() prunes dead ones first, so the cap of 6 counts only living husks.
        if (husks(sp).size() >= ability.getInt("max_husks", 6)) return;

        ServerLevel level = sp.m_284548_();
        Zombie z = EntityType.f_20501_.m_20615_(level);
        // Creation can return null, in which case nothing is raised.
        if (z == null) return;

        z.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, sp.m_217043_().m_188501_() * 360f, 0f);
        // Allies.summon ties the zombie to the player for a limited life, 600 ticks by default.
        Allies.summon(z, sp, ability.getInt("husk_life", 600));
        // The husk tag is what ours() checks, so husks are never infected by their own owner.
        z.m_20049_(HUSK_TAG);
        z.m_6863_(false);

        // Husk damage scales with the flock's power.
        float p = power(sp);
        Ascended.setBase(z, Attributes.f_22276_, ability.getFloat("husk_health", 24f));
        Ascended.setBase(z, Attributes.f_22281_, ability.getFloat("husk_damage", 4f) * p);
        // Health is filled after the base max health is changed, so the husk starts at 24/24 by
        // default.
        z.m_21153_(z.m_21233_());

        z.m_6593_(Component.m_237115_("aspect.shadowslave.herald_of_the_grandfather.husk").m_130940_(ChatFormatting.GREEN));
        z.m_7292_(new MobEffectInstance(MobEffects.f_19607_, -1, 0, false, false));
        // The husk is added to the level before its id is recorded, so HUSKS only holds spawned
        // husks.
        level.m_7967_(z);

        // Recording the id is what lets husks(), flockSize and the bond count this husk.
        HUSKS.computeIfAbsent(sp.m_20148_(), k -> new ArrayList<>()).add(z.m_20148_());

        // Coming up out of the ground.
        level.m_8767_(ROT_DARK, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, 30, 0.5, 0.8, 0.5, 0.0);
        level.m_5594_(null, z.m_20183_(), SoundEvents.f_12609_, SoundSource.PLAYERS, 1f, 0.6f);
    }

    /** A living swell ticks its burst down; a dead or missing one is forgotten. */
    private static void tickSwell(ServerPlayer sp, Ability ability) {
        Swelling s = SWELL.get(sp.m_20148_());
        if (s == null) return;

        ServerLevel level = sp.m_284548_();
        Entity e = level.m_8791_(s.echo());
        // An echo that died, was dismissed or unloaded cancels the swell without a burst.
        if (!(e instanceof Mob m) || !m.m_6084_()) {
            SWELL.remove(sp.m_20148_());
            return;
        }

        long now = level.m_46467_();
        if (now < s.burstAt()) {
            // Swelling visibly as the burst nears.
            double grow = 1.0 - (double) (s.burstAt() - now) / ability.getInt("delay", 30);
            level.m_8767_(ROT, m.m_20185_(), m.m_20186_() + m.m_20206_() / 2, m.m_20189_(),
                    3 + (int) (grow * 8), m.m_20205_() * (0.5 + grow), m.m_20206_() * 0.4,
                    m.m_20205_() * (0.5 + grow), 0.0);
            return;
        }

        // Removed before the burst so it cannot fire twice.
        SWELL.remove(sp.m_20148_());

        float r = ability.getFloat("radius", 5f);
        // Example: an echo with 40 max health deals 4 + 40 * 0.25 = 14 to each enemy within 5
        // blocks.
        float dmg = ability.getFloat("damage", 4f) + m.m_21233_() * ability.getFloat("health_ratio", 0.25f);
        Vec3 c = m.m_20182_().m_82520_(0, m.m_20206_() / 2, 0);
        for (LivingEntity t : Ascended.enemies(sp, c, r)) {
            Ascended.hit(sp, t, dmg);
            infectScaled(sp, t, ability.getInt("stacks", 4));
        }

        level.m_8767_(ROT_DARK, c.f_82479_, c.f_82480_, c.f_82481_, 60, r / 2, r / 3, r / 2, 0.0);
        level.m_8767_(ParticleTypes.f_123753_, c.f_82479_, c.f_82480_, c.f_82481_, 30, r / 2, r / 3, r / 2, 0.1);
        level.m_5594_(null, m.m_20183_(), SoundEvents.f_12388_, SoundSource.PLAYERS, 2f, 0.4f);
        level.m_5594_(null, m.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 0.8f, 1.4f);

        // The burst costs the echo most of its health, and leaves it resistant for a while.
        m.m_21153_(Math.max(1f, Math.min(m.m_21223_(), m.m_21233_() * ability.getFloat("left_health", 0.3f))));
        m.m_7292_(new MobEffectInstance(MobEffects.f_19606_, ability.getInt("after_resist", 100), 1, false, true));
    }

    // ---- fifth: Endless Grandfather --------------------------------------------------------------------------------------------

    private boolean endless(ServerPlayer sp, SoulData data, Ability ability) {
        // Recasting during Endless fails; with no echoes at all it fails too.
        if (Buffs.active(sp, ENDLESS)) return false;
        if (data.getEchoes().isEmpty()) {
            Spell.whisper(sp, "aspect.shadowslave.herald_of_the_grandfather.no_echoes");
            return false;
        }

        Buffs.start(sp, ENDLESS, ability.getInt("duration", 400));
        // Set so tick can notice when the buff times out and run endEndless.
        ENDLESS_ON.put(sp.m_20148_(), true);
        // Run after the buff starts, so EXTRA already counts Endless's slots when the flock is
        // called.
        refreshExtra(sp, data);

        int came = callAll(sp, data);

        ServerLevel level = sp.m_284548_();
        int ticks = ability.getInt("duration", 400);
        for (Mob m : everyone(sp)) {
            m.m_7292_(new MobEffectInstance(MobEffects.f_19600_, ticks, 1, false, true));
            m.m_7292_(new MobEffectInstance(MobEffects.f_19606_, ticks, 0, false, true));
            // Heals each member by its full max health, i.e. to full.
            m.m_5634_(m.m_21233_());
            level.m_8767_(ROT_DARK, m.m_20185_(), m.m_20186_() + 1.0, m.m_20189_(), 25, 0.5, 0.8, 0.5, 0.0);
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11700_, SoundSource.PLAYERS, 2f, 0.5f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12554_, SoundSource.PLAYERS, 1f, 0.5f);

        // Title timing in ticks: fade in, stay, fade out.
        sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 40, 15));
        sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237115_(
                "aspect.shadowslave.herald_of_the_grandfather.endless_title").m_130944_(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD)));
        sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237110_(
                "aspect.shadowslave.herald_of_the_grandfather.endless_sub", came).m_130940_(ChatFormatting.GREEN)));

        return true;
    }

    private static void endEndless(ServerPlayer sp, SoulData data) {
        // The marker is cleared first and EXTRA recomputed without the Endless slots before the
        // surplus is measured.
        ENDLESS_ON.remove(sp.m_20148_());
        refreshExtra(sp, data);

        // The extra slots are gone: dismiss the surplus, newest first.
        int cap = Echoes.maxActive(data);
        List<EchoEntry> list = data.getEchoes();
        int out = 0;
        for (EchoEntry e : list) if (e.summoned) out++;
        // Walks from the end of the list, so the latest entries are dismissed until the count fits
        // the cap again.
        for (int i = list.size() - 1; i >= 0 && out > cap; i--) {
            if (list.get(i).summoned) {
                Echoes.dismiss(sp, i);
                out--;
            }
        }

        Spell.whisper(sp, "aspect.shadowslave.herald_of_the_grandfather.endless_end");
    }

    /** Keeps the herald's extra echo slots in step with what is currently providing them. */
    private static void refreshExtra(ServerPlayer sp, SoulData data) {
        Params p = flaw();
        int extra = 0;
        // The Bell adds 1 slot and Endless 3 by default; both can apply at once for 4.
        if (bell(sp)) extra += p.getInt("bell_extra", 1);
        if (Buffs.active(sp, ENDLESS)) extra += AspectTuningLoader.get(Aspects.HERALD_OF_THE_GRANDFATHER).fifth().getInt("extra_echoes", 3);

        if (extra == 0) {
            // No entry is kept when there is nothing extra, so maxEchoes falls back to 0.
            EXTRA.remove(data);
        } else {
            EXTRA.put(data, extra);
        }
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        UUID id = sp.m_20148_();

        // EXTRA is keyed by soul data; WeakHashMap would also drop the entry once that data is no
        // longer referenced.
        SoulDataHelper.get(sp).ifPresent(EXTRA::remove);
        ROT_ON.remove(id);
        // Removes every carrier entry that points to this owner, since CARRIER is keyed by victim.
        CARRIER.values().removeIf(id::equals);
        PREY.remove(id);
        SWELL.remove(id);
        ENDLESS_ON.remove(id);
        BOND.remove(id);
        // Husk ids are dropped, but the husk entities themselves are left to their own summon
        // lifetime.
        HUSKS.remove(id);

        Buffs.end(sp, CHORUS);
        Buffs.end(sp, RISING);
        Buffs.end(sp, ENDLESS);
        Buffs.end(sp, MARKED);
    }

    /** The enemy nearest the look ray and in sight, for targeting. */
    private static LivingEntity looked(ServerPlayer sp, double range) {
        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_();
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;

        // The search sphere is centred halfway along the look ray with radius range/2 + 2, so it
        // covers the ray's whole length.
        for (LivingEntity e : Ascended.enemies(sp, eye.m_82549_(look.m_82490_(range / 2)), range / 2 + 2)) {
            Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0).m_82546_(eye);
            // along is the target's projection onto the look direction; targets behind the player
            // or past the range are skipped.
            double along = to.m_82526_(look);
            if (along <= 0 || along > range) continue;

            // off is the distance from the ray to the target's middle; wider targets get more
            // slack.
            double off = to.m_82546_(look.m_82490_(along)).m_82553_();
            if (off > 1.5 + e.m_20205_() || !sp.m_142582_(e)) continue;

            // Closeness to the ray weighs far more than distance: off 1 at along 10 scores 5,
            // while off 0.5 at along 20 scores 4 and wins.
            double score = off * 4 + along * 0.1;
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    /** The echo nearest the look ray, else the nearest echo in range, for Swell. */
    private static Mob lookedEcho(ServerPlayer sp, double range) {
        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_();
        Mob best = null;
        Mob nearest = null;
        double bestScore = Double.MAX_VALUE;

        for (Mob m : Echoes.findEchoes(sp)) {
            // Only echoes in the same level and within range are considered, for both the ray pick
            // and the fallback.
            if (m.m_9236_() != sp.m_9236_() || m.m_20280_(sp) > range * range) continue;
            if (nearest == null || m.m_20280_(sp) < nearest.m_20280_(sp)) nearest = m;

            Vec3 to = m.m_20182_().m_82520_(0, m.m_20206_() / 2, 0).m_82546_(eye);
            double along = to.m_82526_(look);
            if (along <= 0) continue;

            double off = to.m_82546_(look.m_82490_(along)).m_82553_();
            // Here only off decides, so the echo closest to the ray wins regardless of distance
            // along it.
            if (off <= 1.5 + m.m_20205_() && off < bestScore) {
                bestScore = off;
                best = m;
            }
        }
        // Null only when no echo is in range at all.
        return best != null ? best : nearest;
    }

    private static double sq(double d) {
        return d * d;
    }

    /** The owner whose Rot the target carries. */
    static UUID carrierOwner(UUID victim) {
        // Null when the victim carries no Rot or its entry was cleared.
        return CARRIER.get(victim);
    }

    static Params flaw() {
        // Looked up on each call, so changes to the loaded tuning apply at once.
        return AspectTuningLoader.get(Aspects.HERALD_OF_THE_GRANDFATHER).flaw();
    }

    static CompoundTag persisted(Player player) {
        CompoundTag root = player.getPersistentData();
        // The sub-tag is created on first use so the reads and writes of GRANTED and MARK_READY
        // always have a tag to work on.
        if (!root.m_128441_("PlayerPersisted")) {
            root.m_128365_("PlayerPersisted", new CompoundTag());
        }
        return root.m_128469_("PlayerPersisted");
    }
}
