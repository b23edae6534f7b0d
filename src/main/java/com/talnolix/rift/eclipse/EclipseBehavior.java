/*
 * Runs the five Eclipse abilities by slot and supplies the per-second, outgoing-damage and kill
 * hooks. `use` routes slots 0–4 to private casts that return whether the cast counted: Blood Tide,
 * Moondrip and Corona return false when no target qualifies, while Black Sun and Total Eclipse
 * return true once reached. Black Sun orbs wait in a static synchronized list that `tickSuns`
 * advances once per call and `clearSuns` empties. Total Eclipse stores an end tick through
 * `DualAspect`, which `tickSecond` reads to pulse foes and then detonate, and which `onDealDamage`
 * reads to swap the day penalty for lifesteal. All targeting passes through `hostile`, either as a
 * sphere (`foes`) or a cylinder along the gaze (`along`).
 */
package com.talnolix.rift.eclipse;

import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.soul.SoulData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Eclipse — blood, lunacy, and the hidden sun.
 * Kit index 4 is Total Eclipse (the ultimate); the other four are its components.
 */
public final class EclipseBehavior implements AspectBehavior {

    /**
     * Shared instance; the casts keep no per-instance state, and the only mutable state is the
     * static `SUNS` list.
     */
    public static final EclipseBehavior INSTANCE = new EclipseBehavior();

    @Override
    public boolean use(ServerPlayer p, SoulData soul, int slot, AspectTuning.Ability ab, AspectTuning tuning) {
        // Any slot outside 0–4 falls to the default and reports the cast as not used.
        return switch (slot) {
            case 0 -> bloodTide(p, ab);
            case 1 -> moondrip(p, ab);
            case 2 -> blackSun(p, ab);
            case 3 -> corona(p, ab);
            case 4 -> totalEclipse(p, ab);
            default -> false;
        };
    }

    // ── Blood Tide: a crimson surge through your gaze ─────────────────────
    private boolean bloodTide(ServerPlayer p, AspectTuning.Ability ab) {
        double range = ab.getFloat("range", 10f), width = ab.getFloat("width", 1.8f);
        float dmg = ab.getFloat("damage", 8f), heal = ab.getFloat("heal", 2f);
        Vec3 eye = p.m_146892_(), look = p.m_20154_();
        List<LivingEntity> hit = along(p, eye, look, range, width);
        // With no target, the cast returns false before any particles or sound.
        if (hit.isEmpty()) return false;
        int healed = 0;
        for (LivingEntity e : hit) {
            e.m_6469_(p.m_269291_().m_269104_(p, p), dmg);
            // The post-increment caps healing at the first five targets, so seven targets at the
            // default heal of 2 restore 10 rather than 14.
            if (healed++ < 5) p.m_5634_(heal);
        }
        ServerLevel l = p.m_284548_();
        // Trail points sit every 0.6 blocks from 1 up to `range`; at the default range of 10 that
        // is t = 1.0, 1.6, …, 9.4, fifteen points, each lowered 0.5 below the eye line.
        for (double t = 1.0; t <= range; t += 0.6) {
            Vec3 at = eye.m_82549_(look.m_82490_(t)).m_82492_(0, 0.5, 0);
            l.m_8767_(ParticleTypes.f_123784_, at.f_82479_, at.f_82480_, at.f_82481_, 6,
                    width / 2, 0.4, width / 2, 0.02);
            l.m_8767_(ParticleTypes.f_123787_, at.f_82479_, at.f_82480_ + 0.6, at.f_82481_, 2, width / 2, 0.2, width / 2, 0);
        }
        l.m_5594_(null, p.m_20183_(), SoundEvents.f_11777_, SoundSource.PLAYERS, 1.4f, 0.6f);
        return true;
    }

    // ── Moondrip: a miasma of wounds around you ───────────────────────────
    private boolean moondrip(ServerPlayer p, AspectTuning.Ability ab) {
        double r = ab.getFloat("radius", 9f);
        int bleed = ab.getInt("bleed_ticks", 120);
        List<LivingEntity> hit = foes(p, p.m_20182_(), r);
        if (hit.isEmpty()) return false;
        ServerLevel l = p.m_284548_();
        for (LivingEntity e : hit) {
            e.m_7292_(new MobEffectInstance(MobEffects.f_19615_, bleed, 0));
            e.m_7292_(new MobEffectInstance(MobEffects.f_19619_, bleed + 40, 0));
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 0));
            l.m_8767_(ParticleTypes.f_123798_, e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.6, e.m_20189_(),
                    6, 0.3, 0.4, 0.3, 0.1);
            l.m_8767_(ParticleTypes.f_123787_, e.m_20185_(), e.m_20186_() + e.m_20206_(), e.m_20189_(),
                    10, 0.3, 0.1, 0.3, 0);
        }
        l.m_5594_(null, p.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 2f, 0.5f);
        return true;
    }

    // ── Black Sun: a floating orb at the aimed point ──────────────────────
    private record Sun(ServerLevel level, Vec3 at, UUID owner, double radius, float dmg, int[] left) {}
    /**
     * Holds every live orb from every player and level; `left` is a one-element array so the tick
     * counter can change inside the immutable record.
     */
    private static final List<Sun> SUNS = new ArrayList<>();

    private boolean blackSun(ServerPlayer p, AspectTuning.Ability ab) {
        double range = ab.getFloat("range", 12f), r = ab.getFloat("radius", 7f);
        float dmg = ab.getFloat("damage", 3f);
        int ticks = ab.getInt("duration", 100);
        Vec3 eye = p.m_146892_(), look = p.m_20154_();
        BlockHitResult hit = p.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // A miss puts the orb at full range; a block hit backs it off 0.8 along the look vector so
        // it does not sit inside the block. Either point is then raised 1.2.
        Vec3 at = (hit.m_6662_() == HitResult.Type.MISS ? eye.m_82549_(look.m_82490_(range))
                : hit.m_82450_().m_82546_(look.m_82490_(0.8))).m_82520_(0, 1.2, 0);
        // Locked because `tickSuns` and `clearSuns` use the same list.
        synchronized (SUNS) { SUNS.add(new Sun(p.m_284548_(), at, p.m_20148_(), r, dmg, new int[]{ticks})); }
        p.m_284548_().m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.6f, 0.4f);
        return true;
    }

    /**
     * Each call is one tick for every orb. A duration of 100 counts `left` through 99…0 across 100
     * calls, and the 101st call takes it to -1 and removes the orb.
     */
    public static void tickSuns() {
        synchronized (SUNS) {
            Iterator<Sun> it = SUNS.iterator();
            while (it.hasNext()) {
                Sun s = it.next();
                if (--s.left[0] < 0) { it.remove(); continue; }
                ServerLevel l = s.level;
                for (int i = 0; i < 6; i++)
                    l.m_8767_(ParticleTypes.f_123765_, s.at.f_82479_, s.at.f_82480_, s.at.f_82481_, 2, 0.35, 0.35, 0.35, 0);
                // a rotating halo ringing the orb
                double ang = (s.left[0] % 40) / 40.0 * Math.PI * 2;
                // Twelve points 30° apart at radius 1.4 form a vertical ring in the x/y plane, and
                // `ang` turns it once every 40 ticks.
                for (int i = 0; i < 12; i++) {
                    double a = ang + (Math.PI * i / 6);
                    l.m_8767_(ParticleTypes.f_123745_, s.at.f_82479_ + Math.cos(a) * 1.4, s.at.f_82480_ + Math.sin(a) * 1.4, s.at.f_82481_, 1, 0, 0, 0, 0);
                }
                // Only every tenth tick pulls and damages; with duration 100 that is `left` = 90,
                // 80, …, 0, ten pulses, or 30 damage at the default of 3.
                if (s.left[0] % 10 != 0) continue;
                // The owner is looked up by UUID at each pulse. When that lookup is null, targets
                // narrow to `Enemy` instances and the damage source carries no attacker.
                ServerPlayer owner = l.m_7654_().m_6846_().m_11259_(s.owner);
                AABB box = new AABB(s.at, s.at).m_82400_(s.radius);
                // The box is only a coarse query; the squared-distance test trims it to a true
                // sphere of `radius`.
                for (LivingEntity e : l.m_6443_(LivingEntity.class, box,
                        x -> x.m_6084_() && x.m_20182_().m_82557_(s.at) <= s.radius * s.radius
                                && (owner == null ? x instanceof Enemy : hostile(owner, x)))) {
                    Vec3 pull = s.at.m_82546_(e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0));
                    // The pull runs from the entity's mid-height to the orb, is normalised to 0.55
                    // and added to the current velocity. It is skipped within 0.1 blocks (squared
                    // 0.01) to avoid normalising a near-zero vector.
                    Vec3 push = pull.m_82556_() > 0.01 ? pull.m_82541_().m_82490_(0.55) : Vec3.f_82478_;
                    e.m_20256_(e.m_20184_().m_82549_(push));
                    e.f_19864_ = true; // velocity told to the wire, not only to memory
                    e.m_6469_(owner != null ? l.m_269111_().m_269104_(owner, owner) : l.m_269111_().m_269425_(), s.dmg);
                    // The 60-tick effect is reapplied every 10 ticks, so it lasts for the orb's
                    // life plus up to three seconds.
                    e.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 60, 0));
                }
            }
        }
    }

    /**
     * Drops every orb at once, with no final pulse.
     */
    public static void clearSuns() { synchronized (SUNS) { SUNS.clear(); } }

    // ── Corona: a searing beam of midnight sun ────────────────────────────
    private boolean corona(ServerPlayer p, AspectTuning.Ability ab) {
        double range = ab.getFloat("range", 40f), width = ab.getFloat("width", 1.2f);
        float dmg = ab.getFloat("damage", 30f);
        Vec3 eye = p.m_146892_(), look = p.m_20154_();
        BlockHitResult wall = p.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // The beam stops at the first colliding block, with a minimum length of 1, so targets
        // behind a wall are not found.
        double len = wall.m_6662_() == HitResult.Type.MISS ? range : Math.max(1, wall.m_82450_().m_82554_(eye));
        List<LivingEntity> hit = along(p, eye, look, len, width);
        ServerLevel l = p.m_284548_();
        for (double t = 1.0; t <= len; t += 0.5) {
            Vec3 at = eye.m_82549_(look.m_82490_(t)).m_82492_(0, 0.25, 0);
            l.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0, 0, 0, 0);
            // `(int)(t*2) % 3 == 0` holds at t = 1.5, 3.0, 4.5, …, giving every third half-block
            // step a second particle.
            if ((int) (t * 2) % 3 == 0) l.m_8767_(ParticleTypes.f_123745_, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0.08, 0.08, 0.08, 0);
        }
        l.m_5594_(null, p.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 1.6f, 1.3f);
        // The beam's visuals and sound play even on a miss, and only then does it return false.
        if (hit.isEmpty()) return false;
        int slow = ab.getInt("slow_ticks", 60);
        for (LivingEntity e : hit) {
            e.m_6469_(p.m_269291_().m_269104_(p, p), dmg);
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, slow, 2));
            e.m_7292_(new MobEffectInstance(MobEffects.f_19619_, slow + 40, 0));
        }
        return true;
    }

    // ── Total Eclipse: a day of perpetual night ───────────────────────────
    private boolean totalEclipse(ServerPlayer p, AspectTuning.Ability ab) {
        int dur = ab.getInt("duration", 300);
        // The end tick is game time plus duration; `tickSecond` and `onDealDamage` compare against
        // it.
        DualAspect.setUltEnd(p, p.m_9236_().m_46467_() + dur);
        // Both self-effects last exactly the eclipse's duration, with particles hidden and the
        // icon shown.
        p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, dur, 1, false, false, true));
        p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, dur, 0, false, false, true));
        ServerLevel l = p.m_284548_();
        l.m_8767_(ParticleTypes.f_123765_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 120, 3, 2, 3, 0.05);
        l.m_8767_(ParticleTypes.f_123745_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 80, 2, 1.5, 2, 0.1);
        l.m_5594_(null, p.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 1f, 0.4f);
        // Only other players in the same level within a squared distance of 1600 (40 blocks) get
        // the action-bar message.
        for (ServerPlayer o : l.m_6907_())
            if (o != p && o.m_20280_(p) < 1600)
                o.m_5661_(Component.m_237115_("ssriftbound.eclipse.total"), true);
        return true;
    }

    @Override
    public void tickSecond(ServerPlayer p, SoulData soul, AspectTuning tuning) {
        long end = DualAspect.ultEnd(p);
        // An end of 0 or below means no eclipse is active, so the hook does nothing.
        if (end <= 0) return;
        // Radius, pulse and damage come from slot 4's tuning, the same slot `use` routes to Total
        // Eclipse.
        AspectTuning.Ability ab = tuning.ability(4);
        double r = ab.getFloat("radius", 20f);
        ServerLevel l = p.m_284548_();
        // Each call before the end tick afflicts and strikes foes, 4 damage at the default pulse.
        // The first call at or after the end tick resets the stored end to 0 before detonating, so
        // the burst fires once.
        if (l.m_46467_() < end) {
            // totality: every second, nearby foes are afflicted and struck
            for (LivingEntity e : foes(p, p.m_20182_(), r)) {
                e.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 60, 0));
                e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 1));
                e.m_6469_(l.m_269111_().m_269104_(p, p), ab.getFloat("pulse", 4f));
                l.m_8767_(ParticleTypes.f_123765_, e.m_20185_(), e.m_20186_() + 1, e.m_20189_(), 6, 0.3, 0.5, 0.3, 0.02);
            }
            l.m_8767_(ParticleTypes.f_123745_, p.m_20185_(), p.m_20186_() + 2.4, p.m_20189_(), 10, 0.6, 0.1, 0.6, 0);
        } else {
            // the eclipse breaks — the held light detonates outward
            DualAspect.setUltEnd(p, 0);
            // The detonation deals 40 by default to every foe within `radius`.
            float dmg = ab.getFloat("damage", 40f);
            for (LivingEntity e : foes(p, p.m_20182_(), r)) e.m_6469_(l.m_269111_().m_269104_(p, p), dmg);
            l.m_8767_(ParticleTypes.f_123812_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 1, 0, 0, 0, 0);
            l.m_8767_(ParticleTypes.f_123810_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 200, r / 3, 2, r / 3, 0.3);
            l.m_5594_(null, p.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 1.6f, 0.6f);
        }
    }

    @Override
    public float onDealDamage(ServerPlayer p, LivingEntity target, DamageSource source, float amount, AspectTuning tuning) {
        Level lvl = p.m_9236_();
        // Totality holds while the stored end is still ahead of game time.
        boolean total = DualAspect.ultEnd(p) > lvl.m_46467_();
        float a = amount;
        // the half that is not night answers to the sun
        if (!total && lvl.m_46461_() && lvl.m_45527_(p.m_20183_()))
            a *= 1.0f - tuning.flaw().getFloat("day_penalty", 0.15f);
        // The day penalty applies only outside totality, and the night bonus applies
        // independently. A hit of 10 in open daylight becomes 8.5; at night during totality it
        // becomes 11 and heals 2.75.
        if (lvl.m_46462_()) a *= 1.0f + tuning.flaw().getFloat("night_bonus", 0.1f);
        if (total) p.m_5634_(a * tuning.flaw().getFloat("eclipse_lifesteal", 0.25f));
        return a;
    }

    @Override
    public void onKill(ServerPlayer p, SoulData soul, LivingEntity victim, AspectTuning tuning) {
        // Each kill grants the flaw's `kill_essence`, 2 by default.
        Abilities.giveEssence(p, soul, tuning.flaw().getFloat("kill_essence", 2f));
    }

    // ── targeting helpers ─────────────────────────────────────────────────
    static boolean hostile(ServerPlayer p, LivingEntity e) {
        // Self, dead entities and every player are rejected first.
        if (e == p || !e.m_6084_() || e instanceof Player) return false;
        if (!(e instanceof Mob m)) return false;
        // Allied mobs, villagers and tamed animals are spared even when they target the player.
        if (m.m_7307_(p) || m instanceof AbstractVillager) return false;
        if (m instanceof TamableAnimal t && t.m_21824_()) return false;
        // A remaining mob counts if it is an `Enemy`, or if either of its two player references
        // (`m_5448_`, `m_21188_`) is this player.
        return m instanceof Enemy || m.m_5448_() == p || m.m_21188_() == p;
    }

    private static List<LivingEntity> foes(ServerPlayer p, Vec3 c, double r) {
        // The box query is narrowed to an exact sphere of radius `r` around `c`.
        return p.m_9236_().m_6443_(LivingEntity.class, new AABB(c, c).m_82400_(r),
                e -> hostile(p, e) && e.m_20182_().m_82557_(c) <= r * r);
    }

    private static List<LivingEntity> along(ServerPlayer p, Vec3 from, Vec3 dir, double len, double width) {
        Vec3 end = from.m_82549_(dir.m_82490_(len));
        // The box spans the segment, padded by width + 1, so every candidate the cylinder test
        // could accept is fetched.
        AABB box = new AABB(from, end).m_82400_(width + 1);
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : p.m_9236_().m_6443_(LivingEntity.class, box, x -> hostile(p, x))) {
            Vec3 v = e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0).m_82546_(from);
            // The mid-height offset is projected onto `dir`, which is treated as unit length.
            // Projections behind the origin or past `len` are skipped.
            double t = v.m_82526_(dir);
            if (t < 0 || t > len) continue;
            // The perpendicular distance must not exceed width plus half the entity's width; at
            // width 1.8 with an entity width of 0.6, the limit is 2.1. The output keeps the
            // query's order, not distance order.
            if (v.m_82546_(dir.m_82490_(t)).m_82553_() <= width + e.m_20205_() / 2) out.add(e);
        }
        return out;
    }
}
