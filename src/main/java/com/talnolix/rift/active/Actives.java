/*
 * Carries out a player's active ability, chosen by archetype name, on the server and reports
 * whether it was used. run reads the spec's archetype and element, then builds on shared helpers:
 * foes gathers nearby hostiles sorted nearest first, hit deals damage plus an element rider, and
 * fx, ring and beam draw particles. A true result from run plays the element sound and, for most
 * archetypes, applies a self rider. The scale factor k multiplies damage and some durations and
 * strengths, and baseCooldown maps each archetype to a tick count.
 */
package com.talnolix.rift.active;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Per-archetype active ability effects.
 * {@code run(player, spec, k)} applies the effect and reports whether it had
 * a valid target/use; {@code baseCooldown(arch)} gives each ability's
 * cooldown in ticks.
 *
 * <p>Hostile detection: anything alive, not the player, not a player/armor
 * stand, not allied, not a villager, not a tamed pet, and either an Enemy or
 * targeting / last hurt by the player. Damage, durations and some strengths
 * scale with {@code k}.</p>
 */
public final class Actives {
    /**
     * Only static helpers; the class is never instantiated.
     */
    private Actives() {}

    /** Archetype → base cooldown in ticks (approximate seconds in the comments). */
    public static int baseCooldown(String arch) {
        // Values are ticks, so dividing by 20 gives the seconds shown, e.g. 440 / 20 = 22. Any
        // unlisted archetype gets 500, and a null name throws NullPointerException, as every
        // switch on a String does.
        return switch (arch) {
            case "flash" -> 440;                      // ~22s
            case "aegis" -> 1200;                     // ~60s
            case "tide", "retaliate" -> 700;          // ~35s
            case "vanish" -> 600;                     // ~30s
            case "rush", "cleave" -> 280;             // ~14s
            case "stasis" -> 400;                     // ~20s
            case "vortex" -> 520;                     // ~26s
            case "nova" -> 400;                       // ~20s
            case "lance" -> 360;                      // ~18s
            case "mend" -> 700;                       // ~35s
            case "bulwark" -> 600;                    // ~30s
            case "leap" -> 240;                       // ~12s
            case "snare" -> 600;                      // ~30s
            case "blink" -> 320;                      // ~16s
            case "frenzy" -> 800;                     // ~40s
            case "siphon" -> 440;                     // ~22s
            case "quake" -> 440;                      // ~22s
            case "arc" -> 360;                        // ~18s
            case "orbit" -> 900;                      // ~45s
            case "gale" -> 440;                       // ~22s
            case "barrage" -> 400;                    // ~20s
            case "brand" -> 320;                      // ~16s
            case "pounce" -> 320;                     // ~16s
            case "tether" -> 360;                     // ~18s
            case "blight" -> 520;                     // ~26s
            case "rally" -> 1800;                     // ~90s
            case "windfall" -> 2400;                  // ~120s
            case "purge" -> 600;                      // ~30s
            case "reap" -> 520;                       // ~26s
            default -> 500;
        };
    }

    // ----- scaffolding -----

    private static ParticleOptions particle(String e) {
        // Unlisted element names, including "arcane" which hit handles, fall back to the default
        // particle.
        SimpleParticleType type = switch (e) {
            case "fire" -> ParticleTypes.f_123744_;
            case "frost" -> ParticleTypes.f_175821_;
            case "storm" -> ParticleTypes.f_175830_;
            case "shadow" -> ParticleTypes.f_123755_;
            case "radiant" -> ParticleTypes.f_123810_;
            case "venom" -> ParticleTypes.f_123753_;
            case "gale" -> ParticleTypes.f_123796_;
            case "stone" -> ParticleTypes.f_123783_;
            case "blood" -> ParticleTypes.f_123784_;
            default -> ParticleTypes.f_123771_;
        };
        return type;
    }

    /**
     * Same element keys as particle, with the same kind of default for unknown names.
     */
    private static SoundEvent sound(String e) {
        return switch (e) {
            case "fire" -> SoundEvents.f_11705_;
            case "frost" -> SoundEvents.f_144205_;
            case "storm" -> SoundEvents.f_12521_;
            case "shadow" -> SoundEvents.f_11852_;
            case "radiant" -> SoundEvents.f_11739_;
            case "venom" -> SoundEvents.f_12384_;
            case "gale" -> SoundEvents.f_12232_;
            case "stone" -> SoundEvents.f_12057_;
            case "blood" -> SoundEvents.f_215762_;
            default -> SoundEvents.f_11862_;
        };
    }

    /** A wide-read hostile test. */
    private static boolean hostile(ServerPlayer p, LivingEntity e) {
        // These exclusions run first, so the caster, other players and armor stands are never
        // foes, whatever they target.
        if (e == p || !e.m_6084_() || e instanceof Player || e instanceof ArmorStand) return false;
        if (e instanceof Mob m) {
            // A mob related to p through m_7307_ is excluded, as is any villager.
            if (m.m_7307_(p) || m instanceof AbstractVillager) return false;
            if (m instanceof TamableAnimal t && t.m_21824_()) return false;
            // Otherwise a mob counts if it is an Enemy, or if either of its two entity references
            // equals p.
            return m instanceof Enemy || m.m_5448_() == p || m.m_21188_() == p;
        }
        // Living entities that are not Mobs are never hostile.
        return false;
    }

    /**
     * Returns hostiles in a sphere of radius r around c, nearest first; pounce, tether and arc
     * take index 0 as the nearest and barrage and siphon take the first five.
     */
    private static List<LivingEntity> foes(ServerPlayer p, Vec3 c, double r) {
        AABB box = new AABB(c, c).m_82400_(r);
        // The box is only a coarse filter; the squared-distance test makes it a sphere. With r =
        // 6.5, a foe offset (6, 0, 3) lies inside the box but has 45 > 42.25 and is dropped. The
        // result is copied into an ArrayList so it can be sorted.
        List<LivingEntity> out = new ArrayList<>(p.m_9236_().m_6443_(LivingEntity.class, box,
                e -> hostile(p, e) && e.m_20182_().m_82557_(c) <= r * r));
        out.sort(Comparator.comparingDouble(e -> e.m_20182_().m_82557_(c)));
        return out;
    }

    /**
     * The cast throws ClassCastException if the player's level is not a ServerLevel.
     */
    private static ServerLevel lvl(ServerPlayer p) { return (ServerLevel) p.m_9236_(); }

    private static void fx(ServerPlayer p, String el, Vec3 at, int n, double spread) {
        // Vertical spread is 0.6 of the horizontal spread.
        lvl(p).m_8767_(particle(el), at.f_82479_, at.f_82480_, at.f_82481_, n, spread, spread * 0.6, spread, 0.02);
    }

    /** A ring of particles around {@code c} at radius {@code r}. */
    private static void ring(ServerPlayer p, String el, Vec3 c, double r) {
        // 28 evenly spaced points, each 2π/28 radians apart, lifted 0.2 above c.
        for (int i = 0; i < 28; i++) {
            double a = Math.PI * 2 * i / 28;
            lvl(p).m_8767_(particle(el), c.f_82479_ + Math.cos(a) * r, c.f_82480_ + 0.2, c.f_82481_ + Math.sin(a) * r,
                    1, 0.0, 0.05, 0.0, 0.01);
        }
    }

    /** Particle line between two points (for beams/chains). */
    private static void beam(ServerPlayer p, String el, Vec3 a, Vec3 b) {
        // The distance between the two points sets the particle count.
        double len = a.m_82554_(b);
        // About two segments per block with at least two: len 10 gives n = 20 and 21 particles,
        // len 0.5 gives n = 2 and 3 particles.
        int n = (int) Math.max(2, len * 2);
        // i runs from 0 to n inclusive, so the fraction i / n covers both endpoints.
        for (int i = 0; i <= n; i++) {
            Vec3 q = a.m_165921_(b, i / (double) n);
            lvl(p).m_8767_(particle(el), q.f_82479_, q.f_82480_, q.f_82481_, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    private static void snd(ServerPlayer p, String el) {
        // Played at the caster's position, never at the target.
        p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), sound(el), SoundSource.PLAYERS, 0.9f, 1.0f);
    }

    private static void eff(LivingEntity e, MobEffect m, int ticks, int amp) {
        // A new effect instance is built on every call.
        e.m_7292_(new MobEffectInstance(m, ticks, amp));
    }

    /** Damage plus the element's rider on a target. */
    private static void hit(ServerPlayer p, LivingEntity t, double dmg, String el) {
        t.f_19802_ = 0; // ignore the target's hurt invulnerability frames
        // Element bonuses are flat and added after any k scaling: storm rush at k = 1 deals 6 + 2
        // = 8.
        if (el.equals("radiant") && t.m_6336_() == MobType.f_21641_) dmg += 3;
        if (el.equals("storm")) dmg += 2;
        // The damage source is built from p, so the target's attacker is the caster.
        t.m_6469_(p.m_269291_().m_269075_(p), (float) dmg);
        // Riders apply after the damage call whatever it did, so blood heals the caster 1 per
        // target hit.
        switch (el) {
            case "fire" -> t.m_20254_(4);
            case "frost" -> { eff(t, MobEffects.f_19597_, 60, 1); t.m_146917_(t.m_146891_() + 40); }
            case "shadow" -> { eff(t, MobEffects.f_19610_, 40, 0); eff(t, MobEffects.f_19613_, 80, 0); }
            case "radiant" -> eff(t, MobEffects.f_19619_, 100, 0);
            case "venom" -> eff(t, MobEffects.f_19614_, 80, 0);
            case "gale" -> { t.m_20256_(t.m_20184_().m_82520_(0, 0.5, 0)); t.f_19864_ = true; }
            case "stone" -> eff(t, MobEffects.f_19597_, 40, 0);
            case "blood" -> { eff(t, MobEffects.f_19615_, 60, 0); p.m_5634_(1); }
            case "arcane" -> { eff(t, MobEffects.f_19613_, 100, 0); eff(t, MobEffects.f_19619_, 60, 0); }
            default -> { }
        }
        // Particles burst at half the target's height.
        fx(p, el, t.m_20182_().m_82520_(0, t.m_20206_() * 0.5, 0), 8, 0.3);
    }

    /** A self rider: status that favours the caster. */
    private static void selfRider(ServerPlayer p, String el) {
        // One self effect per element; unknown names and "arcane" get the default.
        switch (el) {
            case "fire" -> eff(p, MobEffects.f_19607_, 120, 0);
            case "frost" -> eff(p, MobEffects.f_19606_, 100, 0);
            case "storm" -> eff(p, MobEffects.f_19596_, 100, 0);
            case "shadow" -> eff(p, MobEffects.f_19611_, 200, 0);
            case "radiant" -> eff(p, MobEffects.f_19605_, 60, 0);
            case "venom" -> eff(p, MobEffects.f_19603_, 100, 1);
            case "gale" -> eff(p, MobEffects.f_19591_, 120, 0);
            case "stone" -> eff(p, MobEffects.f_19617_, 200, 0);
            case "blood" -> eff(p, MobEffects.f_19600_, 60, 0);
            default -> eff(p, MobEffects.f_19621_, 200, 0);
        }
    }

    /**
     * Drops the vertical part of v. When the horizontal part is below 0.01 long (squared 1e-4),
     * e.g. looking straight up or down, it returns +Z so callers always get a unit vector.
     */
    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.f_82479_, 0, v.f_82481_);
        return f.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : f.m_82541_();
    }

    /**
     * Replaces the current velocity instead of adding to it, sets f_19864_ and zeroes f_19789_, as
     * blink also does after teleporting.
     */
    private static void launch(ServerPlayer p, Vec3 v) {
        p.m_20256_(v);
        p.f_19864_ = true;
        p.f_19789_ = 0;
    }

    private static boolean none(List<?> l) { return l.isEmpty(); }

    // ----- the engines -----

    public static boolean run(ServerPlayer p, MemoryActiveData.Spec s, double k) {
        // k scales damage and some durations; the outcome decides below whether sound and self
        // rider follow.
        String el = s.elem();
        Vec3 pos = p.m_20182_();
        Vec3 look = p.m_20154_();
        boolean ok = switch (s.arch()) {
            // Movement
            case "rush" -> {
                // Dash direction is horizontal only, so looking down still dashes forward.
                Vec3 d = flat(look);
                // sweep every foe in the dash path (1-8 blocks) before flinging self
                List<LivingEntity> hit = new ArrayList<>();
                // Samples eight spheres of radius 1.6 at 1 to 8 blocks ahead of the start
                // position; they overlap, so contains prevents a foe being hit twice.
                for (int i = 1; i <= 8; i++) for (LivingEntity e : foes(p, pos.m_82549_(d.m_82490_(i)), 1.6)) if (!hit.contains(e)) hit.add(e);
                // Foes were collected from the start position before launching; damage follows, 6k
                // each, e.g. 9 at k = 1.5.
                launch(p, d.m_82490_(1.9).m_82520_(0, 0.12, 0));
                for (LivingEntity e : hit) hit(p, e, 6 * k, el);
                yield true; // dashing succeeds even with nothing to hit
            }
            case "blink" -> {
                // farthest safe teleport up to 12 blocks along the look ray
                Vec3 eye = p.m_146892_();
                // Starting range; shortened below if a block lies on the look ray.
                double dist = 12;
                HitResult r = p.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(dist)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                // Stop 0.8 short of the block hit, clamped at 0.
                if (r.m_6662_() != HitResult.Type.MISS) dist = Math.max(0, eye.m_82554_(r.m_82450_()) - 0.8);
                boolean moved = false;
                // Tries points 0.75 closer each step down to 1.5: from 12 that is 12, 11.25, …,
                // 1.5, fifteen tries. A range under 1.5 tries nothing and returns false.
                for (double d = dist; d >= 1.5; d -= 0.75) {
                    // The ray point is at eye height, so eye height is subtracted to place the
                    // feet.
                    Vec3 dest = eye.m_82549_(look.m_82490_(d)).m_82492_(0, p.m_20192_(), 0);
                    // The current bounding box is shifted by the move to test the destination.
                    AABB box = p.m_20191_().m_82383_(dest.m_82546_(pos));
                    // Blocked spots are skipped and the next closer one tried.
                    if (!p.m_9236_().m_45756_(p, box)) continue;
                    fx(p, el, pos.m_82520_(0, 1, 0), 16, 0.4);
                    p.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
                    p.f_19789_ = 0;
                    fx(p, el, dest.m_82520_(0, 1, 0), 16, 0.4);
                    moved = true;
                    break;
                }
                yield moved;
            }
            case "leap" -> {
                // Fixed velocity of 1.1 forward and 0.95 up, not scaled by k.
                launch(p, flat(look).m_82490_(1.1).m_82520_(0, 0.95, 0));
                eff(p, MobEffects.f_19591_, 120, 0);
                fx(p, el, pos, 14, 0.4);
                yield true;
            }
            case "pounce" -> {
                // Nearest foe within 12 blocks.
                List<LivingEntity> f = foes(p, pos, 12);
                if (none(f)) yield false;
                LivingEntity t = f.get(0);
                Vec3 to = t.m_20182_().m_82546_(pos);
                // Direction is not flattened, so the lunge follows height differences; damage
                // lands at once, not on arrival.
                launch(p, to.m_82541_().m_82490_(1.5).m_82520_(0, 0.3, 0));
                hit(p, t, 7 * k, el);
                yield true;
            }
            case "vanish" -> {
                eff(p, MobEffects.f_19609_, 160, 0);
                eff(p, MobEffects.f_19596_, 160, 0);
                // Only mobs whose target is the caster have their target cleared; others keep
                // theirs. Succeeds even with no foes.
                for (LivingEntity e : foes(p, pos, 24)) if (e instanceof Mob m && m.m_5448_() == p) m.m_6710_(null);
                fx(p, "shadow", pos.m_82520_(0, 1, 0), 24, 0.5);
                yield true;
            }
            case "gale" -> { // gust that lifts nearby foes
                List<LivingEntity> f = foes(p, pos, 7);
                if (none(f)) yield false;
                for (LivingEntity e : f) {
                    // Lift scales with k capped at 1.5: k = 2 adds 1.65 upward.
                    e.m_20256_(e.m_20184_().m_82520_(0, 1.1 * Math.min(1.5, k), 0));
                    e.f_19864_ = true;
                }
                eff(p, MobEffects.f_19591_, 100, 0);
                ring(p, el, pos, 6.5);
                yield true;
            }
            // Succeeds even with no foes nearby.
            case "tide" -> { // rising flood: shove foes back, water breathing + swim boost on self
                eff(p, MobEffects.f_19608_, 600, 0);
                eff(p, MobEffects.f_19593_, 600, 0);
                for (LivingEntity e : foes(p, pos, 7)) {
                    // Pushes 1.2 horizontally away plus 0.2 up; a foe exactly on the caster's
                    // position is pushed along +Z by flat.
                    e.m_20256_(e.m_20184_().m_82549_(flat(e.m_20182_().m_82546_(pos)).m_82490_(1.2)).m_82520_(0, 0.2, 0));
                    e.f_19864_ = true;
                }
                ring(p, el, pos, 6.5);
                yield true;
            }

            // Melee
            case "cleave" -> { // forward arc that catches side targets too
                Vec3 d = flat(look);
                List<LivingEntity> f = new ArrayList<>();
                for (LivingEntity e : foes(p, pos, 5.5)) {
                    Vec3 to = flat(e.m_20182_().m_82546_(pos));
                    // Both vectors are horizontal units, so a dot above 0.3 keeps foes within
                    // about 72.5° either side of facing.
                    if (to.m_82526_(d) > 0.3) f.add(e);
                }
                if (none(f)) yield false;
                // visible fan of slash particles
                for (int i = -3; i <= 3; i++) {
                    // Rotates the facing by i × 0.3 radians, from -0.9 to 0.9, with four particles
                    // per ray at 1 to 4 blocks.
                    double a = i * 0.3;
                    Vec3 dir = new Vec3(d.f_82479_ * Math.cos(a) - d.f_82481_ * Math.sin(a), 0, d.f_82479_ * Math.sin(a) + d.f_82481_ * Math.cos(a));
                    for (int j = 1; j <= 4; j++)
                        fx(p, el, pos.m_82549_(dir.m_82490_(j)).m_82520_(0, 1, 0), 1, 0.05);
                }
                for (LivingEntity e : f) {
                    hit(p, e, 8 * k, el);
                    // Knocks each struck foe along the caster's facing, not radially.
                    e.m_20256_(e.m_20184_().m_82549_(d.m_82490_(0.5)).m_82520_(0, 0.15, 0));
                    e.f_19864_ = true;
                }
                yield true;
            }
            case "lance" -> { // long piercing line to 20 blocks
                Vec3 eye = p.m_146892_();
                Vec3 end = eye.m_82549_(look.m_82490_(20));
                HitResult r = p.m_9236_().m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                // The beam ends at the first block hit, else at 20 blocks.
                if (r.m_6662_() != HitResult.Type.MISS) end = r.m_82450_();
                // only hostiles the drawn segment actually crosses
                Vec3 from = eye, to = end;
                // The segment's box inflated by 1.5 pre-filters; a foe counts only if its box,
                // inflated by 0.5, intersects the segment. The list is not sorted, and all crossed
                // foes take 9k.
                List<LivingEntity> line = new ArrayList<>(p.m_9236_().m_6443_(LivingEntity.class,
                        new AABB(from, to).m_82400_(1.5), foe -> hostile(p, foe)
                        && foe.m_20191_().m_82400_(0.5).m_82371_(from, to).isPresent()));
                if (none(line)) yield false;
                beam(p, el, eye.m_82520_(0, -0.2, 0), end);
                for (LivingEntity e : line) hit(p, e, 9 * k, el);
                yield true;
            }
            case "stasis" -> { // slow time around you: root the surrounding foes
                // Succeeds even when no foe is in range.
                List<LivingEntity> f = foes(p, pos, 12);
                for (LivingEntity e : f) {
                    eff(e, MobEffects.f_19597_, 100, 3);
                    eff(e, MobEffects.f_19613_, 100, 0);
                }
                eff(p, MobEffects.f_19596_, 100, 1);
                ring(p, el, pos, 11);
                yield true;
            }
            case "brand" -> { // searing line at one foe in your crosshair
                Vec3 eye = p.m_146892_();
                LivingEntity best = null;
                // Starting at 0.9 means only foes whose mid-body lies within about 25.8° of the
                // look direction qualify; the most aligned wins, not the nearest.
                double bd = 0.9;
                for (LivingEntity e : foes(p, pos, 24)) {
                    Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0).m_82546_(eye);
                    double dot = to.m_82541_().m_82526_(look);
                    if (dot > bd) { bd = dot; best = e; }
                }
                if (best == null) yield false;
                eff(best, MobEffects.f_19619_, 200, 0);
                eff(best, MobEffects.f_19613_, 200, 1);
                eff(best, MobEffects.f_19597_, 100, 1);
                // The effects are applied before the damage call.
                hit(p, best, 3 * k, el);
                beam(p, el, eye, best.m_20182_().m_82520_(0, 1, 0));
                yield true;
            }

            // Control / AoE
            case "nova" -> {
                // Affects foes to 6.5 blocks though the ring is drawn at 6.
                List<LivingEntity> f = foes(p, pos, 6.5);
                if (none(f)) yield false;
                ring(p, el, pos, 6);
                for (LivingEntity e : f) {
                    hit(p, e, 7 * k, el);
                    Vec3 away = flat(e.m_20182_().m_82546_(pos));
                    // Radial knockback of 0.8 plus 0.25 up, added to current velocity.
                    e.m_20256_(e.m_20184_().m_82549_(away.m_82490_(0.8)).m_82520_(0, 0.25, 0));
                    e.f_19864_ = true;
                }
                yield true;
            }
            case "quake" -> {
                List<LivingEntity> f = foes(p, pos, 5.5);
                if (none(f)) yield false;
                ring(p, el, pos, 5);
                for (LivingEntity e : f) {
                    hit(p, e, 6 * k, el);
                    // Vertical launch of 0.7, not scaled by k.
                    e.m_20256_(e.m_20184_().m_82520_(0, 0.7, 0));
                    e.f_19864_ = true;
                    eff(e, MobEffects.f_19597_, 40, 1);
                }
                yield true;
            }
            case "arc" -> { // chain lightning: bounce over up to 5 foes
                List<LivingEntity> f = foes(p, pos, 14);
                if (none(f)) yield false;
                // Chain starts at the nearest foe within 14 blocks.
                LivingEntity cur = f.get(0);
                List<LivingEntity> done = new ArrayList<>();
                Vec3 from = p.m_146892_();
                // Damage drops 20% per hop: at k = 1 the hits are 6, 4.8, 3.84, 3.07 and 2.46.
                double dmg = 6 * k;
                for (int i = 0; i < 5 && cur != null; i++) {
                    Vec3 to = cur.m_20182_().m_82520_(0, cur.m_20206_() * 0.5, 0);
                    beam(p, el, from, to);
                    hit(p, cur, dmg, el);
                    done.add(cur);
                    // Each later beam starts from the previous target's mid-body.
                    from = to;
                    dmg *= 0.8;
                    final LivingEntity from2 = cur;
                    LivingEntity next = null;
                    // Next hop is the nearest foe within 7 of the current target not yet struck;
                    // foes no longer alive fail hostile and are skipped. The chain stops early
                    // when none remain.
                    for (LivingEntity c : foes(p, from2.m_20182_(), 7))
                        if (!done.contains(c)) { next = c; break; }
                    cur = next;
                }
                yield true;
            }
            case "vortex" -> { // pull foes in, then a soft burst
                List<LivingEntity> f = foes(p, pos, 10);
                if (none(f)) yield false;
                for (LivingEntity e : f) {
                    Vec3 in = pos.m_82546_(e.m_20182_());
                    // Pull is 0.4 plus 0.1 per block of distance, capped at 1.4: 5 blocks gives
                    // 0.9, 10 blocks hits the cap.
                    e.m_20256_(e.m_20184_().m_82549_(in.m_82541_().m_82490_(Math.min(1.4, 0.4 + in.m_82553_() * 0.1))));
                    e.f_19864_ = true;
                    hit(p, e, 3 * k, el);
                }
                ring(p, el, pos, 9);
                yield true;
            }
            case "barrage" -> { // salvo of hits on the nearest five
                List<LivingEntity> f = foes(p, pos, 16);
                if (none(f)) yield false;
                // foes is sorted, so these are the five nearest within 16.
                for (LivingEntity e : f.subList(0, Math.min(5, f.size()))) {
                    beam(p, el, p.m_146892_(), e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0));
                    hit(p, e, 4 * k, el);
                }
                yield true;
            }
            case "flash" -> { // blind + mark everything close
                List<LivingEntity> f = foes(p, pos, 10);
                if (none(f)) yield false;
                for (LivingEntity e : f) {
                    eff(e, MobEffects.f_19610_, 80, 0);
                    eff(e, MobEffects.f_19619_, 140, 0);
                }
                fx(p, "radiant", pos.m_82520_(0, 1, 0), 40, 1.2);
                ring(p, el, pos, 9);
                yield true;
            }

            // Support
            case "bulwark" -> {
                // The min is taken on a double then truncated: k = 1.5 gives 2.5, so amplifier 2;
                // the amplifier never exceeds 4.
                eff(p, MobEffects.f_19617_, 200, (int) Math.min(4, 1 + k));
                eff(p, MobEffects.f_19606_, 120, 0);
                ring(p, el, pos, 1.5);
                yield true;
            }
            case "mend" -> {
                // A cube of 6 around the caster's box, including the caster, so at least one
                // player is normally healed for 6k.
                List<Player> pl = p.m_9236_().m_6443_(Player.class, p.m_20191_().m_82400_(6), q -> q.m_6084_());
                for (Player o : pl) {
                    o.m_5634_((float) (6 * k));
                    eff(o, MobEffects.f_19605_, 120, 1);
                    fx(p, "radiant", o.m_20182_().m_82520_(0, 1, 0), 6, 0.4);
                }
                ring(p, el, pos, 5);
                yield true;
            }
            case "purge" -> {
                List<MobEffectInstance> bad = new ArrayList<>();
                // Effects are collected first and removed afterwards so the active-effect
                // collection is not changed while it is iterated; those with m_19486_ false are
                // removed.
                for (MobEffectInstance m : p.m_21220_()) if (!m.m_19544_().m_19486_()) bad.add(m);
                for (MobEffectInstance m : bad) p.m_21195_(m.m_19544_());
                p.m_20095_();
                eff(p, MobEffects.f_19606_, 60, 0);
                fx(p, el, pos.m_82520_(0, 1, 0), 20, 0.5);
                yield true;
            }
            case "rally" -> { // heal half of max health plus regeneration
                // Heals half of the value read by m_21233_, independent of k.
                p.m_5634_((float) (p.m_21233_() * 0.5));
                eff(p, MobEffects.f_19605_, 100, 1);
                fx(p, "radiant", pos.m_82520_(0, 1, 0), 24, 0.5);
                yield true;
            }
            case "aegis" -> { // strong resistance + fire resistance
                eff(p, MobEffects.f_19606_, 80, 3);
                eff(p, MobEffects.f_19607_, 160, 0);
                ring(p, el, pos, 1.5);
                fx(p, el, pos.m_82520_(0, 1, 0), 30, 0.6);
                yield true;
            }

            // Curses
            case "snare" -> { // heavy slowness + weakness on nearby foes
                List<LivingEntity> f = foes(p, pos, 7.5);
                if (none(f)) yield false;
                for (LivingEntity e : f) {
                    // Duration scales with k and is truncated: k = 1.25 gives 75 ticks, at a fixed
                    // amplifier of 6.
                    eff(e, MobEffects.f_19597_, (int) (60 * k), 6);
                    eff(e, MobEffects.f_19613_, 100, 0);
                    fx(p, el, e.m_20182_().m_82520_(0, 0.2, 0), 8, 0.3);
                }
                ring(p, el, pos, 7);
                yield true;
            }
            case "blight" -> { // corrupt: wither + poison AoE
                List<LivingEntity> f = foes(p, pos, 8);
                if (none(f)) yield false;
                for (LivingEntity e : f) {
                    // Duration 100k truncated, amplifier 1; the second effect is fixed at 100
                    // ticks.
                    eff(e, MobEffects.f_19615_, (int) (100 * k), 1);
                    eff(e, MobEffects.f_19614_, 100, 0);
                }
                ring(p, el, pos, 8);
                yield true;
            }
            case "reap" -> { // execute: kills grant absorption (capped at 20)
                List<LivingEntity> f = foes(p, pos, 6.5);
                if (none(f)) yield false;
                int kills = 0;
                for (LivingEntity e : f) {
                    hit(p, e, 5 * k, el);
                    // A kill is a foe no longer alive right after its hit.
                    if (!e.m_6084_()) kills++;
                }
                // Adds 2 per kill to the current value, capped at 20: 17 with 3 kills gives
                // min(20, 23) = 20.
                if (kills > 0) p.m_7911_(Math.min(20.0f, p.m_6103_() + 2.0f * kills));
                ring(p, el, pos, 6);
                yield true;
            }

            case "frenzy" -> { // many empowering effects at once
                eff(p, MobEffects.f_19600_, 160, 1);
                eff(p, MobEffects.f_19598_, 160, 1);
                eff(p, MobEffects.f_19596_, 160, 1);
                fx(p, el, pos.m_82520_(0, 1, 0), 24, 0.5);
                yield true;
            }
            case "siphon" -> { // drain from several foes
                List<LivingEntity> f = foes(p, pos, 8);
                if (none(f)) yield false;
                double healed = 0;
                // Up to the five nearest foes within 8; each adds 2k to the heal whatever damage
                // it actually took, so 3 foes at k = 1 heal 6.
                for (LivingEntity e : f.subList(0, Math.min(5, f.size()))) {
                    hit(p, e, 4 * k, el);
                    healed += 2 * k;
                    beam(p, el, e.m_20182_().m_82520_(0, 1, 0), p.m_20182_().m_82520_(0, 1, 0));
                }
                p.m_5634_((float) healed);
                yield true;
            }
            case "tether" -> { // pull the nearest foe in and slow it
                List<LivingEntity> f = foes(p, pos, 18);
                if (none(f)) yield false;
                LivingEntity t = f.get(0);
                Vec3 in = pos.m_82546_(t.m_20182_());
                // Replaces the foe's velocity rather than adding to it; strength 0.6 plus 0.1 per
                // block, capped at 2.0, so a foe 18 blocks away would get 2.4 and is held at 2.0.
                t.m_20256_(in.m_82541_().m_82490_(Math.min(2.0, 0.6 + in.m_82553_() * 0.1)).m_82520_(0, 0.2, 0));
                t.f_19864_ = true;
                eff(t, MobEffects.f_19597_, 80, 3);
                beam(p, el, p.m_146892_(), t.m_20182_().m_82520_(0, 1, 0));
                hit(p, t, 3 * k, el);
                yield true;
            }
            case "windfall" -> { // long luck + brief regeneration (pure buff)
                eff(p, MobEffects.f_19621_, 2400, 1);
                eff(p, MobEffects.f_19605_, 100, 1);
                fx(p, el, pos.m_82520_(0, 1, 0), 30, 0.7);
                yield true;
            }
            case "orbit" -> { // spawn blades that keep swinging around you
                // Blade count is 3 + floor((k − 1) × 2.5) capped at 5: k = 1 gives 3, k = 1.4
                // gives 4, k = 1.8 gives 5, and k = 0.5 gives 1.
                int n = (int) Math.min(5, 3 + Math.floor((k - 1) * 2.5));
                // Duration 360 × min(1.6, k) ticks, e.g. 576 at k = 2; the two float values scale
                // linearly with k.
                OrbitShield.spawn(p, n, (int) (360 * Math.min(1.6, k)),
                        (float) (10 * k), (float) (3 * k));
                ring(p, el, pos, 1.7);
                yield true;
            }
            case "retaliate" -> { // arm retaliation for 120 ticks
                // Records 120 ticks through MemoryActives; the retaliation itself happens there.
                MemoryActives.markRetaliate(p, 120);
                ring(p, el, pos, 1.5);
                fx(p, el, pos.m_82520_(0, 1, 0), 20, 0.5);
                yield true; // a buff applies whether struck or not
            }
            default -> false;
        };
        // Failed or unknown archetypes play no sound and get no rider.
        if (ok) {
            snd(p, el);
            // these abilities skip the self rider
            if (!List.of("rush", "blink", "lance", "arc", "barrage", "brand", "pounce", "tether", "retaliate")
                    .contains(s.arch())) selfRider(p, el);
        }
        // True means the ability found a use; callers can act on it, e.g. before starting the
        // cooldown from baseCooldown.
        return ok;
    }
}
