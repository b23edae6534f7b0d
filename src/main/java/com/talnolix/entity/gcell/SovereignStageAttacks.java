/*
 * Runs a mob's combat for each stage, once per server tick. tick counts down the shared cooldown
 * counters and drops a dead or excluded target. An active channeled beam then takes over the whole
 * tick; otherwise tick schedules a delayed melee swing and hands off to the handler for the
 * current stage. The slots aCd to dCd mean different abilities in each stage. Multi-tick states
 * (pendingHit, pendingBurst, leapTicks, crownStorm, beamTicks) are set on one tick and advanced on
 * later ones. Victim-finding helpers skip the mob itself and any entity counted as kin.
 * modifyIncoming is a separate entry point that rescales incoming damage in two stages.
 */
package com.talnolix.entity.gcell;

import com.talnolix.registry.ModSounds;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Sovereign's per-stage melee and signature abilities, selected by
 * the current {@link SovereignStage}.
 */
public class SovereignStageAttacks {

    /**
     * Shared particle for beams, zaps, gill spray, wind-up and crown-storm puffs; RED below is
     * only used as the ink cloud's particle.
     */
    private static final DustParticleOptions VIOLET = new DustParticleOptions(new Vector3f(0.70F, 0.47F, 1.0F), 1.6F);
    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(0.75F, 0.08F, 0.08F), 1.4F);
    /**
     * Added to every brood entity spawned here; isKin treats it as friendly, and mound counts it
     * toward the cap of four.
     */
    public static final String BROOD_TAG = "shadowslave_sovereign_brood";

    private final Mob mob;
    private final SovereignEvolution evo;

    // Cooldowns (ticks); ready at zero or below.
    private int meleeCd;
    /**
     * Generic slots that each stage handler binds to its own abilities; since all of them keep
     * dropping below zero, a slot may already be ready when the stage changes.
     */
    private int aCd, bCd, cCd, dCd;
    // Pending melee hit + long animations.
    private int pendingHit = -1;
    /**
     * Remaining channel ticks; values above 30 are wind-up, 30 down to 1 are firing.
     */
    private int beamTicks;
    private boolean beamFromTail;
    private float beamDamage;
    private double beamRange;
    private int leapTicks;
    private int pendingBurst;
    private int crownStorm;
    /**
     * Aim for a tail beam, kept apart from the current target so the beam can track a different
     * player.
     */
    private LivingEntity tailTarget;

    SovereignStageAttacks(Mob mob, SovereignEvolution evo) {
        this.mob = mob;
        this.evo = evo;
    }

    /**
     * Example of reach: in RISEN, mob width 4 and target width 0.6 give 2 + 0.3 + 1.8 = 4.1, so a
     * swing starts within 4.1 and lands 6 ticks later if the target is still within 5.1.
     */
    void tick(ServerLevel level, SovereignStage stage) {
        // TITAN skips everything, including the countdowns, so cooldowns freeze in that stage.
        if (stage == SovereignStage.TITAN) return;
        meleeCd--;
        aCd--;
        bCd--;
        cCd--;
        dCd--;

        LivingEntity target = mob.m_5448_();
        // A target failing either check is treated as no target for the whole tick.
        if (target != null && (!target.m_6084_() || target.m_5833_())) {
            target = null;
        }

        // Channeled beams lock the body.
        if (beamTicks > 0) {
            // Runs even with no target; tickBeam ends the channel itself when its aim is missing.
            tickBeam(level, target);
            return;
        }

        // Dormant inside the mound: frozen + slowly regenerating.
        if (stage == SovereignStage.MOUND) {
            mob.m_21573_().m_26573_();
            // Keeps the vertical velocity so the mob can still fall while frozen in place.
            mob.m_20334_(0, mob.m_20184_().f_82480_, 0);
            // Regrowth happens before the target check, so it also heals when nothing is targeted.
            regrow();
        }

        if (target == null) return;
        mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        double dist = mob.m_20270_(target);
        double reach = mob.m_20205_() / 2.0F + target.m_20205_() / 2.0F
                + (stage == SovereignStage.ASCENDANT ? 4.0 : 1.8);

        // Repath toward far targets now and then.
        if (stage != SovereignStage.MOUND && dist > reach * 0.8 && mob.f_19797_ % 10 == 0 && leapTicks <= 0) {
            // Every 10 ticks while beyond 80% of reach; skipped during a leap so the path does not
            // override the leap velocity.
            mob.m_21573_().m_5624_(target, 1.0);
        }

        // Pending melee connects.
        if (pendingHit > 0 && --pendingHit == 0 && mob.m_20270_(target) <= reach + 1.0) {
            mob.m_7327_(target);
        }

        // Every melee cooldown below is longer than six ticks, so a swing normally resolves before
        // the next one starts.
        if (dist <= reach && meleeCd <= 0) {
            evo.play("attack");
            pendingHit = 6;
            meleeCd = stage == SovereignStage.INCARNATE ? 15 : stage == SovereignStage.ASCENDANT ? 40 : 25;
        }

        // Runs after the melee check, so a swing and a stage ability can both start on the same
        // tick.
        switch (stage) {
            case LARVA -> larva(level, target, dist);
            case CRAWLER -> crawler(level, target, dist);
            case RISEN -> risen(level, target, dist);
            case INCARNATE -> incarnate(level, target, dist);
            case MOUND -> mound(level, target, dist);
            case ASCENDANT -> ascendant(level, target, dist);
        }
    }

    // ---------- Per-stage abilities ----------

    private void larva(ServerLevel level, LivingEntity target, double dist) {
        // dist is center-to-center, and gillSpray only hits entities in a 40-degree half-cone
        // ahead.
        if (aCd <= 0 && dist <= 6) {
            evo.play("special");
            gillSpray(level, 6, 2.0F, new MobEffectInstance(MobEffects.f_19614_, 100, 0), null);
            aCd = 160;
        }
    }

    private void crawler(ServerLevel level, LivingEntity target, double dist) {
        if (aCd <= 0 && dist <= 7) {
            evo.play("special");
            gillSpray(level, 7, 3.0F, new MobEffectInstance(MobEffects.f_19614_, 100, 1),
                    new MobEffectInstance(MobEffects.f_19613_, 120, 0));
            aCd = 140;
        }
        // Ink cloud.
        if (bCd <= 0 && mob.m_20184_().m_165925_() > 0.001) {
            AreaEffectCloud cloud = new AreaEffectCloud(level, mob.m_20185_(), mob.m_20186_(), mob.m_20189_());
            cloud.m_19718_(mob);
            cloud.m_19712_(1.6F);
            cloud.m_19734_(120);
            cloud.m_19738_(-0.01F);
            cloud.m_19740_(10);
            cloud.m_19724_(RED);
            cloud.m_19716_(new MobEffectInstance(MobEffects.f_19615_, 60, 0));
            level.m_7967_(cloud);
            bCd = 40;
        }
        // Tail sweep: punishes targets standing behind.
        if (cCd <= 0 && behind(target, 5)) {
            evo.play("special2");
            sweep(level, 4.5, 6.0F, 1.0, true);
            cCd = 100;
        }
    }

    private void risen(ServerLevel level, LivingEntity target, double dist) {
        // Tail sweep when the target is behind or a player flanks.
        if (aCd <= 0 && (behind(target, 6) || flanked(level, 6))) {
            evo.play("special2");
            sweep(level, 6, 8.0F, 1.5, true);
            aCd = 90;
        }
        // Seismic roar → delayed shockwave ring.
        if (bCd <= 0 && dist <= 6) {
            evo.play("special");
            bCd = 240;
            pendingBurst = 20;
        }
        // Counts down only inside this handler, so an armed burst waits if the stage changes or
        // the target is lost.
        if (pendingBurst > 0 && --pendingBurst == 0) {
            level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), SoundEvents.f_11705_, SoundSource.HOSTILE, 3.0F, 0.6F);
            ring(level, 6, ParticleTypes.f_123744_);
            for (LivingEntity e : around(level, 6)) {
                e.m_6469_(mob.m_269291_().m_269333_(mob), 8.0F);
                e.m_20254_(4);
            }
        }
    }

    private void incarnate(ServerLevel level, LivingEntity target, double dist) {
        // Airborne leap landing.
        if (leapTicks > 0) {
            leapTicks--;
            // Counting from 40, a landing is only accepted once leapTicks is 15 or less, 25 ticks
            // after takeoff, so standing on the ground at launch does not count. If the mob never
            // lands, the counter runs out and no impact happens.
            if (leapTicks < 16 && mob.m_20096_()) {
                leapTicks = 0;
                level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 1.5F, 1.4F);
                ring(level, 3.0, ParticleTypes.f_123796_);
                for (LivingEntity e : around(level, 3.0)) {
                    e.m_6469_(mob.m_269291_().m_269333_(mob), 10.0F);
                }
            }
            return;
        }

        // Skyfall.
        if (aCd <= 0 && dist >= 6 && dist <= 20 && mob.m_20096_()) {
            evo.play("special");
            Vec3 d = target.m_20182_().m_82546_(mob.m_20182_());
            Vec3 h = new Vec3(d.f_82479_, 0, d.f_82481_);
            double flat = h.m_82553_();
            h = h.m_82541_().m_82490_(Math.min(2.4, flat * 0.11));
            mob.m_20334_(h.f_82479_, 0.75 + Math.max(0, d.f_82480_) * 0.08, h.f_82481_);
            mob.f_19812_ = true;
            leapTicks = 40;
            aCd = 140;
            return;
        }

        // Void beam.
        if (bCd <= 0 && dist >= 2.5 && dist <= 8) {
            evo.play("special2");
            Vec3 from = mob.m_20182_().m_82520_(0, mob.m_20206_() * 0.6, 0);
            Vec3 to = from.m_82549_(target.m_146892_().m_82546_(from).m_82541_().m_82490_(8));
            line(level, from, to, ParticleTypes.f_123797_, 16);
            for (LivingEntity e : hitAlong(level, from, to, 0.8)) {
                e.m_6469_(mob.m_269291_().m_269333_(mob), 12.0F);
                e.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 80, 1));
            }
            bCd = 120;
            return;
        }

        // Atomic breath (channel).
        if (cCd <= 0 && dist <= 12) {
            startBeam("breath", false, 40, 12, 3.0F);
            cCd = 300;
        }
    }

    private void mound(ServerLevel level, LivingEntity target, double dist) {
        // Fang fans.
        if (aCd <= 0) {
            List<ServerPlayer> ps = players(level, 24);
            if (!ps.isEmpty()) {
                evo.play("special");
                for (ServerPlayer p : ps) {
                    for (int k = 0; k < 5; k++) {
                        double a = k * 6.2831855F / 5.0F;
                        double r = k == 0 ? 0 : 1.2;
                        level.m_7967_(new EvokerFangs(level, p.m_20185_() + Math.cos(a) * r, p.m_20186_(),
                                p.m_20189_() + Math.sin(a) * r, (float) a, 8 + k * 2, mob));
                    }
                }
                aCd = 120;
            }
        }

        // Spawn brood guardians (capped).
        if (bCd <= 0) {
            // Counts every tagged entity within 40 blocks of the mob's box, whichever mob spawned
            // it.
            long alive = level.m_6249_((Entity) null,
                    mob.m_20191_().m_82400_(40),
                    e -> e.m_19880_().contains(BROOD_TAG)).size();
            if (alive < 4) {
                evo.play("special2");
                // Example: with 3 alive, the loop runs once, so the total is capped at four.
                for (int i = 0; i < 2 && alive + i < 4; i++) {
                    Vec3 at = mob.m_20182_().m_82520_((mob.m_217043_().m_188500_() - 0.5) * 6, mob.m_20206_() * 0.8,
                            (mob.m_217043_().m_188500_() - 0.5) * 6);
                    Entity brood = SovereignHooks.spawnBrood(level, at, mob);
                    // A null spawn gets no tag and is not counted, so that cycle yields fewer
                    // brood.
                    if (brood != null) brood.m_20049_(BROOD_TAG);
                }
            }
            // Reset whether or not anything spawned, so the cap is only re-checked every 600
            // ticks.
            bCd = 600;
        }

        // Lightning ticks.
        if (cCd <= 0) {
            List<ServerPlayer> ps = players(level, 32);
            if (!ps.isEmpty()) {
                // Picks a random player among those in range, not the nearest.
                ServerPlayer p = ps.get(mob.m_217043_().m_188503_(ps.size()));
                Vec3 from = mob.m_20182_().m_82520_(0, mob.m_20206_() + 1.0F, 0);
                zap(level, from, p.m_146892_(), 5.0F);
            }
            // Reset even when no player qualifies.
            cCd = 60;
        }

        // Event horizon (channel).
        if (dCd <= 0 && dist <= 20 && inFront(target, 50)) {
            startBeam("breath", false, 50, 20, 4.0F);
            dCd = 260;
        }
    }

    /** Slow regeneration while dormant. */
    private void regrow() {
        // After 100 ticks without being hurt, heals 1% of max health every 20 ticks; for example,
        // 400 max health gives 4 per second.
        if (evo.ticksSinceHurt() > 100 && mob.f_19797_ % 20 == 0 && mob.m_21223_() < mob.m_21233_()) {
            mob.m_5634_(mob.m_21233_() * 0.01F);
        }
    }

    private void ascendant(ServerLevel level, LivingEntity target, double dist) {
        // Tail sweep (melee press).
        if (aCd <= 0 && dist <= 7) {
            evo.play("attack");
            level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 3.0F, 0.6F);
            ring(level, 7.0, ParticleTypes.f_123777_);
            for (LivingEntity e : around(level, 7.0)) {
                e.m_6469_(mob.m_269291_().m_269333_(mob), 12.0F);
                knock(e, 1.6, 0.6);
            }
            aCd = 100;
            return;
        }

        // Crown storm.
        if (dCd <= 0 && mob.m_21223_() < mob.m_21233_() * 0.6F) {
            evo.play("special");
            crownStorm = 60;
            dCd = 500;
        }
        if (crownStorm > 0) {
            crownStorm--;
            // Every tick of the storm, projectiles within 40 blocks that the mob did not fire get
            // a violet puff and the m_146870_ call.
            for (Projectile pr : level.m_6443_(Projectile.class, mob.m_20191_().m_82400_(40),
                    pr1 -> pr1.m_19749_() != mob)) {
                level.m_8767_(VIOLET, pr.m_20185_(), pr.m_20186_(), pr.m_20189_(), 4, 0.1, 0.1, 0.1, 0.0);
                pr.m_146870_();
            }
            if (crownStorm % 10 == 0) {
                Vec3 from = mob.m_20182_().m_82520_(0, mob.m_20206_() * 0.85, 0);
                for (ServerPlayer p : players(level, 40)) {
                    zap(level, from, p.m_146892_(), 5.0F);
                }
            }
            return;
        }

        // Tail beam at a player standing behind (channel).
        if (cCd <= 0) {
            LivingEntity rear = null;
            // players() is sorted, so the first player found behind the mob becomes the aim.
            for (ServerPlayer p : players(level, 40)) {
                if (behind(p, 40)) { rear = p; break; }
            }
            if (rear != null) {
                tailTarget = rear;
                startBeam("special2", true, 40, 40, 4.0F);
                cCd = 200;
                return;
            }
        }

        // Atomic breath (channel).
        if (bCd <= 0 && dist <= 48) {
            startBeam("breath", false, 50, 48, 6.0F);
            bCd = 280;
        }
    }

    // ---------- Beams ----------

    private void startBeam(String anim, boolean fromTail, int ticks, double range, float damage) {
        evo.play(anim);
        beamTicks = ticks;
        beamFromTail = fromTail;
        beamRange = range;
        beamDamage = damage;
        mob.m_21573_().m_26573_();
        mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), ModSounds.ATOMIC_CHARGE.get(), SoundSource.HOSTILE, 5.0F, pitch());
    }

    private float pitch() {
        SovereignStage s = evo.stage();
        // INCARNATE gets 1.15; any other stage with renderScale above 1 gets 0.7, and the rest get
        // 0.9.
        return s == SovereignStage.INCARNATE ? 1.15F : s.renderScale > 1.0F ? 0.7F : 0.9F;
    }

    private void tickBeam(ServerLevel level, LivingEntity target) {
        beamTicks--;
        mob.m_21573_().m_26573_();
        LivingEntity aim = beamFromTail ? tailTarget : target;
        // A missing or dead aim ends the whole channel at once, even during wind-up.
        if (aim == null || !aim.m_6084_()) {
            beamTicks = 0;
            return;
        }
        if (!beamFromTail) {
            // Turns at 10 degrees per tick instead of the usual 30, so the breath sweeps slowly
            // after a moving target.
            mob.m_21563_().m_24960_(aim, 10.0F, 10.0F);
        }
        if (beamTicks == 30) {
            Vec3 o = beamOrigin();
            level.m_6263_(null, o.f_82479_, o.f_82480_, o.f_82481_, ModSounds.ATOMIC_FIRE.get(), SoundSource.HOSTILE, 5.0F, pitch());
        }
        if (beamTicks > 30) {
            // Wind-up gather particles.
            if (beamTicks % 2 == 0) {
                Vec3 o = beamOrigin();
                level.m_8767_(VIOLET, o.f_82479_, o.f_82480_, o.f_82481_, 6, 0.4, 0.4, 0.4, 0.02);
            }
            return;
        }

        Vec3 from = beamOrigin();
        Vec3 dir = beamFromTail
                ? aim.m_146892_().m_82546_(from).m_82541_()
                : Vec3.m_82498_(mob.m_146909_(), mob.m_6080_());
        if (!beamFromTail) {
            // Follow the head yaw horizontally and the target's height vertically.
            Vec3 toT = aim.m_146892_().m_82546_(from);
            double flat = Math.sqrt(toT.f_82479_ * toT.f_82479_ + toT.f_82481_ * toT.f_82481_);
            Vec3 yawDir = Vec3.m_82498_(0, mob.m_6080_());
            // Horizontal direction comes from head yaw, scaled by the true horizontal distance,
            // while the vertical part is the real height difference. Example: a target 6 blocks
            // away and 3 above gives yaw × 6 with 3 up, normalized, so the beam lags sideways but
            // matches height.
            dir = new Vec3(yawDir.f_82479_ * flat, toT.f_82480_, yawDir.f_82481_ * flat).m_82541_();
        }
        Vec3 to = from.m_82549_(dir.m_82490_(beamRange));
        // The beam stops at the first colliding block; fluids do not block it.
        HitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            to = hit.m_82450_();
        }
        // Two particles per block of beam length, held to between 2 and 120 segments by line.
        line(level, from, to, VIOLET, (int) (from.m_82554_(to) * 2));

        // Damage lands on every fifth tick of the 30 firing ticks, so a beam pulses six times.
        if (beamTicks % 5 == 0) {
            for (LivingEntity e : hitAlong(level, from, to, 0.9)) {
                e.m_6469_(mob.m_269291_().m_269104_(mob, mob), beamDamage);
                e.m_20254_(3);
            }
            level.m_8767_(ParticleTypes.f_123744_, to.f_82479_, to.f_82480_, to.f_82481_, 10, 0.5, 0.5, 0.5, 0.05);
        }
        if (beamTicks % 10 == 0) {
            level.m_6263_(null, to.f_82479_, to.f_82480_, to.f_82481_, SoundEvents.f_11739_, SoundSource.HOSTILE, 2.0F, 0.5F);
        }
    }

    /**
     * Tail beams start 0.9 widths behind the mob's position and head beams 0.55 widths ahead, both
     * at 85% of its height.
     */
    private Vec3 beamOrigin() {
        Vec3 f = evo.forward();
        if (beamFromTail) {
            return mob.m_20182_().m_82549_(f.m_82490_(-mob.m_20205_() * 0.9)).m_82520_(0, mob.m_20206_() * 0.85, 0);
        }
        return mob.m_20182_().m_82549_(f.m_82490_(mob.m_20205_() * 0.55)).m_82520_(0, mob.m_20206_() * 0.85, 0);
    }

    // ---------- Primitives ----------

    private void zap(ServerLevel level, Vec3 from, Vec3 to, float dmg) {
        // Clipped at blocks like the beam, but the whole hit happens in one call, with a wider
        // line hit test.
        HitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
        if (hit.m_6662_() != HitResult.Type.MISS) to = hit.m_82450_();
        line(level, from, to, VIOLET, (int) (from.m_82554_(to) * 1.5));
        for (LivingEntity e : hitAlong(level, from, to, 0.7)) {
            e.m_6469_(mob.m_269291_().m_269104_(mob, mob), dmg);
        }
        level.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_, SoundEvents.f_12001_, SoundSource.HOSTILE, 1.5F, 1.6F);
    }

    /** Incoming-damage adjustments per stage. */
    float modifyIncoming(DamageSource source, float amount, SovereignStage stage) {
        if (stage == SovereignStage.INCARNATE && source.m_269533_(DamageTypeTags.f_268524_)) {
            if (mob.m_217043_().m_188501_() < 0.35F) {
                // Mirror-step sideways.
                Vec3 side = evo.forward().m_82537_(new Vec3(0, 1, 0)).m_82490_(mob.m_217043_().m_188499_() ? 3.0 : -3.0);
                mob.m_6021_(mob.m_20185_() + side.f_82479_, mob.m_20186_(), mob.m_20189_() + side.f_82481_);
                if (mob.m_9236_() instanceof ServerLevel level) {
                    level.m_8767_(ParticleTypes.f_123762_, mob.m_20185_(), mob.m_20186_() + 1.0, mob.m_20189_(), 15, 0.3, 0.8, 0.3, 0.02);
                }
                return 0.0F; // absorbed
            }
        }
        if (stage == SovereignStage.MOUND && source.m_7270_() != null) {
            // Mound: front hits are softened, back hits are punished.
            Vec3 toSrc = source.m_7270_().m_82546_(mob.m_20182_());
            double dot = new Vec3(toSrc.f_82479_, 0, toSrc.f_82481_).m_82541_().m_82526_(evo.forward());
            if (dot > 0.5) return amount * 0.75F;
            if (dot < -0.5) return amount * 1.25F;
        }
        return amount;
    }

    /**
     * Particles are cosmetic and random; damage goes to everything within range and inside a
     * 40-degree half-cone ahead. Each victim gets its own copy of the effect instances.
     */
    private void gillSpray(ServerLevel level, double range, float dmg, MobEffectInstance a, MobEffectInstance b) {
        Vec3 f = evo.forward();
        Vec3 o = mob.m_20182_().m_82549_(f.m_82490_(mob.m_20205_() / 2.0F)).m_82520_(0, mob.m_20206_() * 0.6, 0);
        for (int i = 0; i < 30; i++) {
            Vec3 d = f.m_82520_((mob.m_217043_().m_188500_() - 0.5) * 0.9, (mob.m_217043_().m_188500_() - 0.3) * 0.4,
                    (mob.m_217043_().m_188500_() - 0.5) * 0.9).m_82541_().m_82490_(range * mob.m_217043_().m_188500_());
            level.m_8767_(VIOLET, o.f_82479_ + d.f_82479_, o.f_82480_ + d.f_82480_, o.f_82481_ + d.f_82481_, 1, 0, 0, 0, 0);
        }
        level.m_6263_(null, o.f_82479_, o.f_82480_, o.f_82481_, SoundEvents.f_12388_, SoundSource.HOSTILE, 1.5F, 0.5F);
        for (LivingEntity e : around(level, range)) {
            if (!inFront(e, 40)) continue;
            e.m_6469_(mob.m_269291_().m_269104_(mob, mob), dmg);
            e.m_7292_(new MobEffectInstance(a));
            if (b != null) e.m_7292_(new MobEffectInstance(b));
        }
    }

    /**
     * With rearOnly, entities within a 45-degree half-cone ahead are skipped; both callers pass
     * true.
     */
    private void sweep(ServerLevel level, double range, float dmg, double kb, boolean rearOnly) {
        ring(level, range, ParticleTypes.f_123766_);
        level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 2.0F, 0.5F);
        for (LivingEntity e : around(level, range)) {
            if (rearOnly && inFront(e, 45)) continue;
            e.m_6469_(mob.m_269291_().m_269333_(mob), dmg);
            knock(e, kb, 0.35);
        }
    }

    /**
     * Pushes the entity horizontally away from the mob with the given strength, plus a fixed
     * upward amount.
     */
    private void knock(LivingEntity e, double strength, double up) {
        Vec3 d = e.m_20182_().m_82546_(mob.m_20182_());
        Vec3 h = new Vec3(d.f_82479_, 0, d.f_82481_).m_82541_().m_82490_(strength);
        e.m_5997_(h.f_82479_, up, h.f_82481_);
        e.f_19864_ = true;
    }

    /**
     * 36 particles, one every 10 degrees, slightly above the mob's feet.
     */
    private void ring(ServerLevel level, double r, ParticleOptions p) {
        for (int i = 0; i < 36; i++) {
            double a = i * 6.2831855F / 36.0F;
            level.m_8767_(p, mob.m_20185_() + Math.cos(a) * r, mob.m_20186_() + 0.3, mob.m_20189_() + Math.sin(a) * r, 1, 0, 0.1, 0, 0.01);
        }
    }

    /**
     * Example: a 5-block beam passes n = 10, giving 11 evenly spaced particles including both
     * ends.
     */
    private void line(ServerLevel level, Vec3 from, Vec3 to, ParticleOptions p, int n) {
        n = Math.max(2, Math.min(n, 120));
        for (int i = 0; i <= n; i++) {
            Vec3 at = from.m_165921_(to, i / (double) n);
            level.m_8767_(p, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0.05, 0.05, 0.05, 0.0);
        }
    }

    /**
     * A coarse box query, inflated by pad plus one, finds candidates. Each candidate must then
     * have its pad-inflated box cross the segment or contain the start point.
     */
    private List<LivingEntity> hitAlong(ServerLevel level, Vec3 from, Vec3 to, double pad) {
        AABB box = new AABB(from, to).m_82400_(pad + 1.0);
        return level.m_6443_(LivingEntity.class, box, e -> e != mob && e.m_6084_()
                && !isKin(e) && (e.m_20191_().m_82400_(pad).m_82371_(from, to).isPresent()
                || e.m_20191_().m_82400_(pad).m_82390_(from)));
    }

    /**
     * The box reaches r sideways and 2 blocks vertically; the distance check then trims it to a
     * circle of r plus half the mob's width.
     */
    private List<LivingEntity> around(ServerLevel level, double r) {
        return level.m_6443_(LivingEntity.class, mob.m_20191_().m_82377_(r, 2.0, r),
                e -> e != mob && e.m_6084_() && !isKin(e) && horizontalDist(e) <= r + mob.m_20205_() / 2.0F);
    }

    /**
     * Keeps living players that pass the other three checks. The list is sorted ascending by the
     * mob's m_20280_ value for each player.
     */
    private List<ServerPlayer> players(ServerLevel level, double r) {
        List<ServerPlayer> out = level.m_6443_(ServerPlayer.class,
                mob.m_20191_().m_82400_(r),
                p -> p.m_6084_() && !p.m_5833_() && !p.m_7500_() && mob.m_142582_(p));
        out.sort(Comparator.comparingDouble(mob::m_20280_));
        return out;
    }

    /**
     * Friendly to the mob: brood-tagged entities, or those SovereignHooks.isMutant accepts.
     */
    private boolean isKin(LivingEntity e) {
        return e.m_19880_().contains(BROOD_TAG) || SovereignHooks.isMutant(e);
    }

    private double horizontalDist(Entity e) {
        double dx = e.m_20185_() - mob.m_20185_();
        double dz = e.m_20189_() - mob.m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private boolean inFront(Entity e, double halfAngleDeg) {
        Vec3 d = e.m_20182_().m_82546_(mob.m_20182_());
        Vec3 h = new Vec3(d.f_82479_, 0, d.f_82481_);
        // An entity at the mob's own horizontal position counts as in front. Example: a 40-degree
        // half-angle needs a dot product of at least about 0.766.
        if (h.m_82556_() < 1.0E-4) return true;
        return h.m_82541_().m_82526_(evo.forward()) >= Math.cos(Math.toRadians(halfAngleDeg));
    }

    private boolean behind(Entity e, double range) {
        if (horizontalDist(e) > range + mob.m_20205_() / 2.0F) return false;
        Vec3 d = e.m_20182_().m_82546_(mob.m_20182_());
        // A dot product below -0.3 means more than about 107 degrees away from forward.
        return new Vec3(d.f_82479_, 0, d.f_82481_).m_82541_().m_82526_(evo.forward()) < -0.3;
    }

    private boolean flanked(ServerLevel level, double range) {
        // Any player in range outside the 60-degree front half-cone counts, including one directly
        // behind.
        for (LivingEntity e : around(level, range)) {
            if (e instanceof ServerPlayer && !inFront(e, 60)) {
                return true;
            }
        }
        return false;
    }
}
