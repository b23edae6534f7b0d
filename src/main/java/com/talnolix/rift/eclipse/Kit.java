/*
 * Gathers the helpers the aspect behaviors share, plus one piece of shared state. hostile decides
 * who counts as a target, and foes and along build on it to return sphere and ray hits sorted
 * nearest first, which callers rely on when they take index 0. line and bolt only spawn visuals,
 * while pull and push add to an entity's motion. The zone functions keep a static, lock-guarded
 * list of timed callbacks: zone registers one, each tickZones call advances and runs them all, and
 * clear empties the list.
 */
package com.talnolix.rift.eclipse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Shared gameplay helpers for the Eclipse aspects. */
final class Kit {
    private Kit() {}

    /** Is this entity a valid hostile target for {@code p}? */
    static boolean hostile(ServerPlayer p, LivingEntity e) {
        // Players (p included), dead entities and anything that is not a Mob are never targets.
        if (e == p || !e.m_6084_() || e instanceof Player) return false;
        if (!(e instanceof Mob m)) return false;
        if (m.m_7307_(p) || m instanceof AbstractVillager) return false;
        if (m instanceof TamableAnimal t && t.m_21824_()) return false;
        // A mob that passes the exclusions counts if it is an Enemy, or if either of the two
        // entity references checked here is p, which lets a non-Enemy mob qualify through its
        // relation to p.
        return (m instanceof Enemy) || m.m_5448_() == p || m.m_21188_() == p;
    }

    /** Hostile mobs within {@code r} blocks, nearest first. */
    static List<LivingEntity> foes(ServerPlayer p, Vec3 c, double r) {
        // The box query is a cube of half-side r, and the squared-distance check trims it to a
        // sphere; with r = 10, a mob at offset (6, 0, 9) is dropped because its squared distance
        // of 117 exceeds 100.
        List<LivingEntity> out = new ArrayList<>(p.m_9236_().m_6443_(LivingEntity.class,
                new AABB(c, c).m_82400_(r), e -> hostile(p, e) && e.m_20182_().m_82557_(c) <= r * r));
        // Sorting uses the same squared distance, so the first element is the foe nearest to c,
        // not to p.
        out.sort(Comparator.comparingDouble(e -> e.m_20182_().m_82557_(c)));
        return out;
    }

    /** Hostiles along a ray, nearest hit first. */
    static List<LivingEntity> along(ServerPlayer p, Vec3 from, Vec3 dir, double len, double width) {
        // The search box spans the whole segment and is padded by width + 1 on every side, so mobs
        // whose body reaches the ray are still fetched.
        AABB box = new AABB(from, from.m_82549_(dir.m_82490_(len))).m_82400_(width + 1.0);
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : p.m_9236_().m_6443_(LivingEntity.class, box, x -> hostile(p, x))) {
            // v points from the ray origin to the mob's mid-height, and t is its projection on
            // dir, which equals a distance along the ray only when dir is a unit vector such as a
            // look vector.
            Vec3 v = e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0).m_82546_(from);
            double t = v.m_82526_(dir);
            // Mobs behind the origin or past the end of the segment are skipped.
            if (t < 0 || t > len) continue;
            // A mob is accepted when its perpendicular distance is within the width plus half its
            // bounding width; with width 2 and a 0.6-wide mob, the limit is 2.3 blocks.
            if (v.m_82546_(dir.m_82490_(t)).m_82553_() <= width + e.m_20205_() / 2) out.add(e);
        }
        // The final order uses distance from the origin to the mob's feet, not t.
        out.sort(Comparator.comparingDouble(e -> e.m_20182_().m_82557_(from)));
        return out;
    }

    /** Living, non-spectator players in this level near {@code p}. */
    static List<Player> allies(ServerPlayer p, double r) {
        List<Player> out = new ArrayList<>();
        for (Player o : p.m_9236_().m_6907_()) {
            if (o.m_5833_() || !o.m_6084_()) continue;
            // Squared distance is compared with r squared; p itself is at distance zero and so
            // passes this test.
            if (o.m_20280_(p) <= r * r) out.add(o);
        }
        return out;
    }

    /** Draw a particle line. */
    static void line(ServerLevel l, ParticleOptions fx, Vec3 a, Vec3 b, double step) {
        Vec3 d = b.m_82546_(a);
        double len = d.m_82553_();
        // A near-zero length would make the normalising division blow up, so nothing is drawn.
        if (len < 0.01) return;
        Vec3 u = d.m_82490_(1.0 / len);
        // Points start at a and advance by step; the end point is drawn only if reached exactly,
        // so len 1.0 with step 0.4 gives points at 0, 0.4 and 0.8.
        for (double t = 0; t <= len; t += step) {
            Vec3 at = a.m_82549_(u.m_82490_(t));
            l.m_8767_(fx, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0, 0, 0, 0);
        }
    }

    /** A purely cosmetic bolt. */
    static void bolt(ServerLevel l, Vec3 at) {
        LightningBolt b = EntityType.f_20465_.m_20615_(l);
        // The factory may return null, in which case nothing is spawned.
        if (b == null) return;
        b.m_6027_(at.f_82479_, at.f_82480_, at.f_82481_);
        b.m_20874_(true);
        l.m_7967_(b);
    }

    /** Pull a mob towards a point. */
    static void pull(LivingEntity e, Vec3 c, double strength) {
        Vec3 d = c.m_82546_(e.m_20182_());
        // Clamping the divisor at 1 means a mob closer than one block gets a pull proportional to
        // its distance instead of the full strength; 0.5 blocks away with strength 1 adds 0.5.
        double len = Math.max(1.0, d.m_82553_());
        e.m_20256_(e.m_20184_().m_82520_(d.f_82479_ / len * strength, 0.15, d.f_82481_ / len * strength));
        e.f_19864_ = true;
    }

    /** Push a mob away from a point. */
    static void push(LivingEntity e, Vec3 c, double strength, double up) {
        Vec3 d = e.m_20182_().m_82546_(c);
        // Only horizontal distance normalises the push, floored at 0.5, and up is added as given
        // whatever the height difference.
        double len = Math.max(0.5, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_));
        e.m_20256_(e.m_20184_().m_82520_(d.f_82479_ / len * strength, up, d.f_82481_ / len * strength));
        e.f_19864_ = true;
    }

    // --- temporary ground fields (tick server-side for N ticks) ---
    interface ZoneTick { void run(ServerLevel level, ServerPlayer owner, int left); }
    /**
     * left is a one-element array so the counter can be decremented even though record fields are
     * final.
     */
    private record Zone(ServerLevel level, UUID owner, int[] left, ZoneTick fn) {}
    private static final List<Zone> ZONES = new ArrayList<>();

    static void zone(ServerPlayer owner, int ticks, ZoneTick fn) {
        synchronized (ZONES) {
            ZONES.add(new Zone(owner.m_284548_(), owner.m_20148_(), new int[]{ticks}, fn));
        }
    }

    static void tickZones() {
        synchronized (ZONES) {
            Iterator<Zone> it = ZONES.iterator();
            while (it.hasNext()) {
                Zone z = it.next();
                // The owner is looked up by UUID on every call, and a zone ends early if that
                // player is offline, dead, or in a different level from the one it was created in.
                ServerPlayer o = z.level.m_7654_().m_6846_().m_11259_(z.owner);
                if (o == null || !o.m_6084_() || o.m_9236_() != z.level) { it.remove(); continue; }
                // Post-decrement hands fn the value before counting down, so a zone made with 120
                // ticks runs with left = 120, 119, ..., 0 (121 calls in all) and is removed after
                // the call that saw 0.
                int left = z.left[0]--;
                try {
                    z.fn.run(z.level, o, Math.max(0, left));
                } catch (RuntimeException ex) {
                    it.remove();
                    continue;
                }
                if (left <= 0) it.remove();
            }
        }
    }

    /**
     * Discards every pending zone without running it.
     */
    static void clear() {
        synchronized (ZONES) { ZONES.clear(); }
    }
}
