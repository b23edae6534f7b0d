package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * THE ARGENT EMPEROR: wanes.
 *
 * Each wane stacks weakness and slowness on the target, heals the wielder
 * and adds to the count of wanes taken. Every wane taken raises the
 * wielder's damage a step above a hollowed base; leaving the fight resets
 * the count.
 *
 * Abilities:
 *   - Light Lance: marks the aimed-at target or block; a short delay later
 *     a shaft of light strikes there, hurting and waning what is close.
 *   - Waning Field: a zone that slows what stands in it, and weakens the
 *     blows of attackers inside it.
 *   - Moonstep: blink behind the aimed-at target and wane it.
 *   - Halving Moon: take a share of the health of everything close —
 *     players by a quarter, the mighty by a tenth of their maximum, capped;
 *     heal a share of what was taken, capped.
 *   - Mantle: resistance, speed and slow falling for its duration, a
 *     larger cap on wanes taken, and everything hostile nearby is waned
 *     every couple of seconds.
 */
public class Argent implements AspectBehavior {

    /** Buff key for the Mantle. */
    static final String MANTLE = "argent_mantle";

    private static final DustParticleOptions LIGHT =
            new DustParticleOptions(new Vector3f(0.60f, 0.82f, 1.00f), 1.2f);

    private record Field(ResourceKey<Level> dim, Vec3 center, float radius, long until) {}

    private record Lance(ResourceKey<Level> dim, Vec3 at, long fallsAt) {}

    private static final class State {
        /** Wanes taken, reset once out of the fight. */
        int taken;
        /** Seconds counted toward the next periodic wane. */
        int clock;
        /** Game time of the last combat action. */
        long lastFight = -10_000L;
        /** Last target struck; waned periodically while the fight lasts. */
        UUID lastStruck;
        Field field;
        final List<Lance> lances = new ArrayList<>();
    }

    private static final Map<UUID, State> STATES = new HashMap<>();
    /** Set while Halving Moon deals its damage, so the damage hook leaves it unscaled. */
    private static boolean exact;

    private static State state(ServerPlayer sp) {
        return STATES.computeIfAbsent(sp.m_20148_(), id -> new State());
    }

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot,
                       AspectTuning.Ability a, AspectTuning tuning) {
        // Refused abilities return false, the same as a failed cast.
        if (!JuggernautDrive.allowAbility(sp)) return false;
        return switch (slot) {
            case 0 -> lightLance(sp, a);
            case 1 -> waningField(sp, a);
            case 2 -> moonstep(sp, a, tuning);
            case 3 -> halvingMoon(sp, a);
            case 4 -> mantle(sp, a);
            default -> false;
        };
    }

    private boolean lightLance(ServerPlayer sp, AspectTuning.Ability a) {
        float range = a.getFloat("range", 24f);
        LivingEntity target = Targeting.lookTarget(sp, range);

        Vec3 at;
        if (target != null) {
            at = target.m_20182_();
        } else {
            BlockHitResult block = Targeting.lookBlock(sp, range, ClipContext.Fluid.NONE);
            if (block == null) {
                Spell.whisper(sp, "ability.shadowslave.light_lance.nothing");
                return false;
            }
            // Aimed at a block, the lance lands at the centre of the block above the one hit.
            at = Vec3.m_82539_(block.m_82425_().m_7494_());
        }

        State s = state(sp);
        s.lances.add(new Lance(sp.m_9236_().m_46472_(), at,
                sp.m_9236_().m_46467_() + a.getInt("delay_ticks", 20)));
        sp.m_284548_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_144053_, SoundSource.PLAYERS, 1.2f, 0.7f);
        fought(sp);
        return true;
    }

    private boolean waningField(ServerPlayer sp, AspectTuning.Ability a) {
        State s = state(sp);
        float r = a.getFloat("radius", 8f);
        s.field = new Field(sp.m_9236_().m_46472_(), sp.m_20182_(), r,
                sp.m_9236_().m_46467_() + a.getInt("duration", 120));
        crawl(sp, s.field, a);
        sp.m_284548_().m_5594_(null, sp.m_20183_(),
                SoundEvents.f_11736_, SoundSource.PLAYERS, 1.2f, 1.4f);
        fought(sp);
        return true;
    }

    private boolean moonstep(ServerPlayer sp, AspectTuning.Ability a, AspectTuning tuning) {
        LivingEntity target = Targeting.lookTarget(sp, a.getFloat("range", 20f));
        if (target == null) {
            Spell.whisper(sp, "ability.shadowslave.moonstep.no_target");
            return false;
        }

        ServerLevel level = sp.m_284548_();
        Vec3 behind = behind(sp, level, target);
        if (behind == null) {
            Spell.whisper(sp, "ability.shadowslave.blocked");
            return false;
        }

        Vec3 from = sp.m_20182_();
        level.m_8767_(ParticleTypes.f_123810_, from.f_82479_, from.f_82480_ + 1, from.f_82481_, 25, 0.3, 0.6, 0.3, 0.05);
        sp.m_6021_(behind.f_82479_, behind.f_82480_, behind.f_82481_);
        // Clears fall distance so the blink cannot cause fall damage.
        sp.m_183634_();
        level.m_8767_(ParticleTypes.f_123810_, behind.f_82479_, behind.f_82480_ + 1, behind.f_82481_,
                25, 0.3, 0.6, 0.3, 0.05);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11852_,
                SoundSource.PLAYERS, 1.0f, 1.5f);

        wane(sp, state(sp), target, a.getInt("wanes", 2), tuning);
        return true;
    }

    private boolean halvingMoon(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        float r = a.getFloat("radius", 12f);
        List<LivingEntity> all = Ascended.enemies(sp, sp.m_20182_(), r);
        if (all.isEmpty()) {
            Spell.whisper(sp, "ability.shadowslave.halving_moon.none");
            return false;
        }

        float total = 0;
        // Cleared in the finally so an exception from a hit cannot leave every later hit from
        // every player unscaled, since the flag is shared static state.
        exact = true; // half of their health is half of their health
        try {
            for (LivingEntity e : all) {
                float share;
                if (e instanceof Player) {
                    // Players lose at least 2 health even when nearly dead, while the mighty lose
                    // a share of maximum health, not current, capped by boss_cap.
                    share = Math.max(2f,
                            e.m_21223_() * a.getFloat("player_share", 0.25f));
                } else if (Hellbreaker.mighty(e)) {
                    share = Math.min(a.getFloat("boss_cap", 30f),
                            e.m_21233_() * a.getFloat("boss_share", 0.10f));
                } else {
                    share = e.m_21223_() * a.getFloat("share", 0.5f);
                }
                Ascended.hit(sp, e, share);
                total += share;
                level.m_8767_(ParticleTypes.f_123810_, e.m_20185_(),
                        e.m_20186_() + e.m_20206_() / 2, e.m_20189_(), 12, 0.3, 0.4, 0.3, 0.05);
            }
        } finally {
            exact = false;
        }

        // The heal is based on the planned shares, not on the damage actually landed, then capped
        // by heal_cap.
        sp.m_5634_(Math.min(a.getFloat("heal_cap", 10f),
                total * a.getFloat("heal_share", 0.10f)));

        for (int ring = 1; ring <= 3; ring++) {
            Ascended.ring(level, sp.m_20182_().m_82520_(0, 0.2, 0), r * ring / 3.0, LIGHT, 32);
        }
        level.m_8767_(ParticleTypes.f_123747_, sp.m_20185_(), sp.m_20186_() + 1,
                sp.m_20189_(), 1, 0, 0, 0, 0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11738_,
                SoundSource.PLAYERS, 1.5f, 0.6f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_276532_,
                SoundSource.PLAYERS, 1.5f, 0.5f);
        fought(sp);
        return true;
    }

    private boolean mantle(ServerPlayer sp, AspectTuning.Ability a) {
        int ticks = a.getInt("duration", 400);
        Buffs.start(sp, MANTLE, ticks);
        // Resistance, speed and slow falling for as long as the mantle lasts.
        sp.m_147207_(new MobEffectInstance(MobEffects.f_19606_, ticks,
                a.getInt("resistance_level", 2) - 1), sp);
        sp.m_147207_(new MobEffectInstance(MobEffects.f_19596_, ticks, 0), sp);
        sp.m_147207_(new MobEffectInstance(MobEffects.f_19591_, ticks, 0), sp);
        State s = state(sp);
        // Any value at or above the wane interval makes the next tickSecond fire at once; half of
        // MAX_VALUE leaves room for the pre-increment without overflowing.
        s.clock = Integer.MAX_VALUE / 2; // first drain bites immediately
        fought(sp);

        ServerLevel level = sp.m_284548_();
        level.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + 1,
                sp.m_20189_(), 100, 0.8, 1.2, 0.8, 0.1);
        level.m_8767_(LIGHT, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                60, 0.8, 1.2, 0.8, 0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12049_,
                SoundSource.PLAYERS, 1.5f, 0.6f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11679_,
                SoundSource.PLAYERS, 1.5f, 1.2f);
        return true;
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Looked up without creating, so a player who never used this aspect gets only the mantle
        // particles.
        State s = STATES.get(sp.m_20148_());
        ServerLevel level = sp.m_284548_();

        if (Buffs.active(sp, MANTLE) && sp.f_19797_ % 4 == 0) {
            level.m_8767_(LIGHT, sp.m_20185_(), sp.m_20186_() + 1.2, sp.m_20189_(),
                    2, 0.35, 0.6, 0.35, 0);
            level.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + 1,
                    sp.m_20189_(), 1, 0.35, 0.6, 0.35, 0.01);
        }

        if (s == null) return;
        long now = level.m_46467_();

        // Game time is per level, so fields and lances record their dimension and are only drawn
        // or applied there.
        if (s.field != null && s.field.dim() == level.m_46472_() && sp.f_19797_ % 5 == 0) {
            Ascended.ring(level, s.field.center().m_82520_(0, 0.3, 0), s.field.radius(), LIGHT, 40);
        }

        for (Iterator<Lance> it = s.lances.iterator(); it.hasNext(); ) {
            Lance l = it.next();
            // Lances in another dimension are dropped, not kept, so changing dimension before they
            // fall cancels them.
            if (l.dim() != level.m_46472_()) { it.remove(); continue; }
            if (now < l.fallsAt()) {
                if (sp.f_19797_ % 4 == 0) {
                    Ascended.ring(level, l.at().m_82520_(0, 0.1, 0), 1.5, LIGHT, 12);
                }
                continue;
            }
            // The lance is removed before striking so it can never fire twice.
            it.remove();
            strike(sp, s, l.at(), tuning);
        }
    }

    private void strike(ServerPlayer sp, State s, Vec3 at, AspectTuning tuning) {
        ServerLevel level = sp.m_284548_();
        // Lance damage and radius come from the primary ability's tuning at the time it falls, not
        // at the time it was cast.
        AspectTuning.Ability a = tuning.primary();

        // A column of light ten blocks tall above the spot.
        for (double y = 0; y < 10; y += 0.5) {
            level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + y, at.f_82481_,
                    1, 0.05, 0, 0.05, 0);
        }
        level.m_8767_(ParticleTypes.f_123747_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_,
                1, 0, 0, 0, 0);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12521_,
                SoundSource.PLAYERS, 0.8f, 1.6f);

        for (LivingEntity e : Ascended.enemies(sp, at, a.getFloat("radius", 2.5f))) {
            Ascended.hit(sp, e, a.getFloat("damage", 9f));
            // Every target the lance hits is waned as well.
            wane(sp, s, e, 1, tuning);
        }
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Unlike tick, this creates state, so the fight check runs for every wielder once a
        // second.
        State s = state(sp);
        long now = sp.m_9236_().m_46467_();

        if (s.field != null && now > s.field.until()) s.field = null;
        if (s.field != null) crawl(sp, s.field, tuning.secondary());

        // Clamp to the current cap, which shrinks once the mantle ends.
        boolean mantle = Buffs.active(sp, MANTLE);
        // The cap is read before the mantle check so a count raised under the mantle is cut back
        // to the lower cap the first second after it ends.
        int cap = cap(sp, tuning);
        if (s.taken > cap) s.taken = cap;

        if (!mantle && !fighting(sp, s, tuning)) {
            // Walking away empties the armour.
            s.clock = 0;
            if (s.taken > 0) {
                s.taken = 0;
                sp.m_5661_(Component
                        .m_237115_("aspect.shadowslave.argent_emperor.faded")
                        .m_130940_(ChatFormatting.GRAY), true);
            }
            return;
        }

        // The mantle wanes everything nearby on its own, shorter schedule;
        // otherwise only the last target struck is waned.
        int every = mantle
                ? tuning.fifth().getInt("wane_seconds", 2)
                : tuning.flaw().getInt("wane_seconds", 10);
        // Pre-increment means a setting of N fires on the Nth second; values below 1 are treated
        // as 1 so zero or negative settings still fire every second.
        if (++s.clock < Math.max(1, every)) return;
        s.clock = 0;

        if (mantle) {
            for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(),
                    tuning.fifth().getFloat("radius", 12f))) {
                wane(sp, s, e, 1, tuning);
            }
            return;
        }

        if (s.lastStruck == null) return;
        Entity e = sp.m_284548_().m_8791_(s.lastStruck);
        if (e instanceof LivingEntity target
                && target.m_6084_()
                && target.m_20280_(sp) <= 24 * 24
                && Allies.isValidTarget(sp, target)) {
            wane(sp, s, target, 1, tuning);
        }
    }

    /**
     * Wanes a target on the player's behalf, using the Argent Emperor tuning.
     */
    public static void waneFrom(ServerPlayer sp, LivingEntity e, int times) {
        wane(sp, state(sp), e, times, AspectTuningLoader.get(Aspects.ARGENT_EMPEROR));
    }

    /** Wanes taken so far, or zero for a player with no state. */
    public static int taken(ServerPlayer sp) {
        State s = STATES.get(sp.m_20148_());
        return s == null ? 0 : s.taken;
    }

    // -- the wane ------------------------------------------------------------

    private static void wane(ServerPlayer sp, State s, LivingEntity e, int times,
                             AspectTuning tuning) {
        int ticks = tuning.flaw().getInt("wane_ticks", 200);
        // Mighty targets are held at the first wane level.
        int deepest = Hellbreaker.mighty(e)
                ? 0
                : Math.max(0, tuning.flaw().getInt("max_wane_level", 2) - 1);

        // Stack on what is there, up to the depth the moon will go for this
        // thing.
        MobEffectInstance had = e.m_21124_(MobEffects.f_19613_);
        // Amplifier is zero-based: a fresh target with times 2 starts at level 1; an existing
        // level 0 plus 1 wane becomes 1. The result is clamped to deepest, so a mighty target
        // never goes past 0 however many wanes land.
        int amp = Math.min(deepest, had == null ? times - 1 : had.m_19564_() + times);
        e.m_147207_(new MobEffectInstance(MobEffects.f_19613_, ticks, amp), sp);
        e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, ticks, amp), sp);

        int cap = cap(sp, tuning);
        // The count of wanes taken never exceeds the cap current at the time of the wane.
        s.taken = Math.min(cap, s.taken + times);

        // Each wane heals the wielder.
        sp.m_5634_(tuning.flaw().getFloat("heal_per_wane", 1.0f) * times);

        ServerLevel level = sp.m_284548_();
        Ascended.line(level, e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0),
                sp.m_20182_().m_82520_(0, 1, 0), LIGHT);
        level.m_5594_(null, e.m_20183_(), SoundEvents.f_276532_,
                SoundSource.PLAYERS, 0.8f, 1.2f);

        sp.m_5661_(Component.m_237110_(
                "aspect.shadowslave.argent_emperor.taken", s.taken, cap)
                .m_130940_(ChatFormatting.AQUA), true);
        fought(sp);
    }

    private static void crawl(ServerPlayer sp, Field f, AspectTuning.Ability a) {
        if (f.dim() != sp.m_9236_().m_46472_()) return;
        for (LivingEntity e : Ascended.enemies(sp, f.center(), f.radius())) {
            e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30,
                    a.getInt("slowness_level", 3) - 1), sp);
            // Both effects last 30 ticks, which outlasts the one-second refresh so zone effects
            // stay on without gaps.
            e.m_147207_(new MobEffectInstance(MobEffects.f_19599_, 30, 1), sp);
        }
    }

    /** The Mantle raises the cap on wanes taken; it never lowers it. */
    private static int cap(ServerPlayer sp, AspectTuning tuning) {
        int cap = tuning.flaw().getInt("max_taken", 5);
        if (Buffs.active(sp, MANTLE)) {
            cap = Math.max(cap, tuning.fifth().getInt("max_taken", 10));
        }
        return cap;
    }

    // -- damage hooks ---------------------------------------------------------

    @Override
    public float onDealDamage(ServerPlayer sp, LivingEntity target, DamageSource source,
                              float amount, AspectTuning tuning) {
        // Halving Moon damage bypasses both the multiplier and the fight bookkeeping, so its hits
        // neither refresh lastFight nor change lastStruck.
        if (exact) return amount;

        State s = state(sp);
        s.lastFight = sp.m_9236_().m_46467_();
        // Self-damage does not replace the remembered target.
        if (target != sp) s.lastStruck = target.m_20148_();

        // Base damage is hollowed, and each wane taken adds back a step.
        float mult = tuning.flaw().getFloat("hollow_multiplier", 0.85f)
                + tuning.flaw().getFloat("damage_per_step", 0.06f) * s.taken;
        return amount * Math.max(0f, mult);
    }

    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount,
                              AspectTuning tuning) {
        // Only damage with an attacking entity counts as fighting; falls or fire do not keep the
        // count alive.
        if (source.m_7639_() != null) { fought(sp); }

        // Attackers standing inside an active Waning Field deal reduced damage.
        State s = STATES.get(sp.m_20148_());
        if (s != null && s.field != null
                && source.m_7639_() instanceof LivingEntity attacker && attacker != sp) {
            // An expired field is still set until tickSecond clears it, so expiry and dimension
            // are checked here again.
            if (s.field.dim() != sp.m_9236_().m_46472_()
                    || sp.m_9236_().m_46467_() > s.field.until()) return amount;
            if (attacker.m_20182_().m_82554_(s.field.center()) > s.field.radius()) return amount;
            return amount * tuning.secondary().getFloat("damage_multiplier", 0.5f);
        }
        return amount;
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        // Dropping the state on logout loses wanes, lances and the field, and keeps the map from
        // growing.
        STATES.remove(sp.m_20148_());
    }

    private static void fought(ServerPlayer sp) {
        state(sp).lastFight = sp.m_9236_().m_46467_();
    }

    private static boolean fighting(ServerPlayer sp, State s, AspectTuning tuning) {
        return sp.m_9236_().m_46467_() - s.lastFight
                <= tuning.flaw().getInt("fight_window", 200);
    }

    private static Vec3 behind(ServerPlayer sp, ServerLevel level, LivingEntity target) {
        Vec3 look = target.m_20154_().m_82542_(1, 0, 1);
        // A target looking straight up or down has no flat facing; fall back to the direction from
        // the wielder, then to +Z if the two stand on top of each other.
        if (look.m_82556_() < 1e-4) {
            look = target.m_20182_().m_82546_(sp.m_20182_()).m_82542_(1, 0, 1);
        }
        if (look.m_82556_() < 1e-4) look = new Vec3(0, 0, 1);
        look = look.m_82541_();

        double back = target.m_20205_() / 2 + 1.2;
        // Tried in order: straight behind, each side, then behind one block higher. Each spot is
        // back from the target's centre by half its width plus 1.2.
        Vec3[] tries = {
                target.m_20182_().m_82546_(look.m_82490_(back)),
                target.m_20182_().m_82549_(new Vec3(-look.f_82481_, 0, look.f_82479_).m_82490_(back)),
                target.m_20182_().m_82549_(new Vec3(look.f_82481_, 0, -look.f_82479_).m_82490_(back)),
                target.m_20182_().m_82546_(look.m_82490_(back)).m_82520_(0, 1, 0)
        };
        for (Vec3 p : tries) {
            // The first pass wants a free box with something solid under it. The second accepts
            // any free box, even over air, and null means every spot was blocked.
            if (!level.m_45756_(sp, sp.m_20191_()
                    .m_82383_(p.m_82546_(sp.m_20182_())))) continue;
            if (level.m_8055_(BlockPos.m_274446_(p).m_7495_()).m_60795_()) continue;
            return p;
        }
        for (Vec3 p : tries) {
            if (level.m_45756_(sp, sp.m_20191_().m_82383_(p.m_82546_(sp.m_20182_())))) return p;
        }
        return null;
    }
}
