package com.talnolix.aspect;

import com.talnolix.config.SoulConfig;
import com.talnolix.duel.Duels;
import com.talnolix.entity.HauntBoss;
import com.talnolix.entity.LanternHost;
import com.talnolix.entity.StarvingHound;
import com.talnolix.memory.Echoes;
import com.talnolix.party.Parties;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The shared ally framework. Commanded mobs follow and fight for their owner
 * server-side; summoned shadows are ordinary mobs carrying a tag and a timer.
 */
public final class Allies {

    public static final String SUMMON_TAG = "shadowslave.summon";

    /** Radius around an idle ally in which it looks for hostile prey. */
    private static final double HUNT_RANGE = 12.0;

    private static final String OWNER_KEY = "shadowslave_ally_of";

    private static final String UNTIL_KEY = "shadowslave_ally_until";

    /** Command a mob as an ally for the given number of ticks. */
    public static void command(Mob m, ServerPlayer owner, int durationTicks) {
        // The owner's UUID is stored in the mob's persistent data, so the ally link survives a
        // save and reload.
        m.getPersistentData().m_128362_(OWNER_KEY, owner.m_20148_());
        // The expiry is an absolute game time: with a game time of 1000 and 600 ticks, the mob
        // stays allied until 1600.
        m.getPersistentData().m_128356_(UNTIL_KEY, m.m_9236_().m_46467_() + durationTicks);
        // The current target is dropped so the mob does not keep attacking whatever it chased
        // before it was commanded.
        m.m_6710_(null);
    }

    /** Bind a mob for good — it never releases. */
    public static void bind(Mob m, ServerPlayer owner) {
        m.getPersistentData().m_128362_(OWNER_KEY, owner.m_20148_());
        // Long.MAX_VALUE as the expiry means the game time never passes it, so tickAlly never
        // releases this mob.
        m.getPersistentData().m_128356_(UNTIL_KEY, Long.MAX_VALUE);
        m.m_6710_(null);
    }

    /** Shared "tag + timer + command" move for summoned shadows. */
    public static void summon(Mob m, ServerPlayer owner, int durationTicks) {
        // The tag goes on after the command, and it decides at expiry whether the mob is discarded
        // or only released.
        command(m, owner, durationTicks);
        m.m_20049_(SUMMON_TAG);
    }

    @Nullable
    public static UUID allyOf(Entity e) {
        // Returns null for mobs that have never been commanded or have been released, because
        // release removes the key.
        return e.getPersistentData().m_128403_(OWNER_KEY)
                ? e.getPersistentData().m_128342_(OWNER_KEY) : null;
    }

    /**
     * True when the target is the owner, one of the owner's allies, or a
     * party member of the owner (or one of that member's allies).
     */
    public static boolean isFriendly(UUID owner, @Nullable LivingEntity target) {
        if (target == null) return false;
        if (owner.equals(target.m_20148_())) return true;             // the owner
        if (owner.equals(allyOf(target))) return true;                // that owner's ally
        // A player stands for their own side, and an ally stands for its owner's side, so the
        // party check covers both.
        UUID theirOwner = target instanceof Player p ? p.m_20148_() : allyOf(target);
        return theirOwner != null && Parties.sameParty(owner, theirOwner);
    }

    /** Can this attacker be allowed to target this entity right now? */
    public static boolean isValidTarget(ServerPlayer attacker, LivingEntity e) {
        // Attackers never target themselves or a dead entity.
        if (e == attacker || !e.m_6084_()) return false;
        if (e instanceof LanternHost h && h.isGlimpse()) return false;
        if (e instanceof HauntBoss hb && !hb.fighting()) return false;
        // A player is a valid target only inside an active duel with the attacker; the friendly
        // and party rules below never see players.
        if (e instanceof Player p) return Duels.fighting(attacker, p);   // duel PvP only
        if (isFriendly(attacker.m_20148_(), e)) return false;
        UUID theirOwner = allyOf(e);
        // A mob with no owner is a stray world mob and is always fair game.
        if (theirOwner == null) return true;                           // a stray world mob
        if (Parties.sameParty(attacker.m_20148_(), theirOwner)) return false;
        // A duel opponent's allies are valid targets even where open-world PvP is off.
        if (Duels.opponent(attacker.m_20148_()) != null
                && theirOwner.equals(Duels.opponent(attacker.m_20148_()))) return true;
        // Any other player's allies are valid only when the server allows PvP and the config
        // enables open-world PvP.
        return attacker.f_8924_.m_129799_()
                && SoulConfig.OPEN_WORLD_PVP.get();
    }

    /**
     * Ally upkeep: expiry, the owner's fight, hunting nearby hostiles and
     * following the owner. Tamable animals keep their own targeting.
     */
    static void tickAlly(Mob m, ServerLevel level) {
        UUID ownerId = allyOf(m);
        if (ownerId == null) return;
        // Echoes keep their own upkeep and skip expiry, following and hunting entirely.
        if (m.m_19880_().contains("shadowslave.echo")) {
            Echoes.tickEcho(m, level, ownerId);
            return;
        }
        // Past the expiry, a summoned shadow vanishes in a puff of particles, while a commanded
        // world mob is freed and stays in the world.
        if (level.m_46467_() > m.getPersistentData().m_128454_(UNTIL_KEY)) {
            if (m.m_19880_().contains(SUMMON_TAG)) {
                level.m_8767_(ParticleTypes.f_123759_,
                        m.m_20185_(), m.m_20186_() + 0.5, m.m_20189_(), 12, 0.3, 0.3, 0.3, 0.02);
                m.m_146870_();
            } else {
                release(m);
            }
            return;
        }
        // This runs every 10 ticks, so the marker particles appear on every second call, about
        // once a second.
        if (m.f_19797_ % 20 == 0) {
            level.m_8767_(ParticleTypes.f_123748_,
                    m.m_20185_(), m.m_20188_() + 0.4, m.m_20189_(), 2, 0.2, 0.1, 0.2, 0.0);
        }
        if (m instanceof TamableAnimal) return;            // tamables keep their own targeting

        LivingEntity target = m.m_5448_();
        // Drop a target that has become friendly, died, or is now forbidden by the ally rules,
        // before picking a new one.
        if (target != null && (isFriendly(ownerId, target) || !target.m_6084_()
                || refusesTarget(m, target))) {
            m.m_6710_(null);
            target = null;
        }
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
        // The owner's fight takes priority over the mob's own choice; an offline owner gives no
        // fight to join.
        LivingEntity want = owner == null ? null : ownersFight(owner, m);
        if (want != null && want != target) {
            m.m_6710_(want);                                 // join the owner's fight
            // The target is read back because setting it can be refused through the change-target
            // event.
            target = m.m_5448_();
        }
        if (target == null) {
            Mob prey = null;
            double best = Double.MAX_VALUE;
            // Picks the nearest hostile within HUNT_RANGE by comparing squared distance.
            for (var other : level.m_6443_(Mob.class, m.m_20191_().m_82400_(HUNT_RANGE),
                    o -> o != m && o.m_6084_() && isHostile(o) && !isFriendly(ownerId, o))) {
                double dd = other.m_20280_(m);
                if (dd < best) { best = dd; prey = other; }
            }
            if (prey != null) m.m_6710_(prey);
        }
        // No prey? Summoned shadows more than 8 blocks off walk back to the owner,
        // or teleport to them beyond 40 blocks.
        if (m.m_5448_() == null && owner != null && m.m_19880_().contains(SUMMON_TAG)
                && owner.m_9236_() == m.m_9236_() && m.m_20280_(owner) > 64.0) {
            if (m.m_20280_(owner) > 1600.0) {
                m.m_6021_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
            } else {
                m.m_21573_().m_5624_(owner, 1.2);
            }
        }
    }

    /** The owner's recent fight (last 100 ticks), if it is close and fair to join. */
    @Nullable
    static LivingEntity ownersFight(ServerPlayer owner, Mob m) {
        int now = owner.f_19797_;
        LivingEntity hit = owner.m_21214_();
        // "Recent" means fewer than 100 ticks, about 5 seconds, on the owner's tick counter; the
        // owner's own attacks are checked before attacks on the owner.
        if (hit != null && now - owner.m_21215_() < 100 && fair(owner, m, hit)) return hit;
        LivingEntity by = owner.m_21188_();
        if (by != null && now - owner.m_21213_() < 100 && fair(owner, m, by)) return by;
        return null;
    }

    private static boolean fair(ServerPlayer owner, Mob m, LivingEntity e) {
        // A squared distance of 400 means within 20 blocks and in the same level as the ally.
        return e.m_6084_() && e != m && e.m_9236_() == m.m_9236_() && e.m_20280_(m) < 400.0
                && !isFriendly(owner.m_20148_(), e);   // never chase down party/own mobs
    }

    public static boolean isHostile(Mob m) {
        // Anything implementing Enemy counts as hostile, and StarvingHound is added by hand.
        return m instanceof Enemy
                || m instanceof StarvingHound;
    }

    private static void release(Mob m) {
        // Removing both keys makes allyOf return null, so the upkeep stops running for this mob.
        m.getPersistentData().m_128473_(OWNER_KEY);
        m.getPersistentData().m_128473_(UNTIL_KEY);
        m.m_6710_(null);
        if (m.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123792_,
                    m.m_20185_(), m.m_20188_() + 0.4, m.m_20189_(), 3, 0.2, 0.1, 0.2, 0.0);
        }
    }

    /**
     * Target rule for any allied mob: returns true when the new target should
     * be refused. The owner is always refused; friendlies are refused unless
     * they are on the owner's duel opponent's side. Echoes take any other
     * target; other allies take hostile mobs, and players or allied mobs only
     * when they are the duel opponent's side or the owner's fight.
     */
    static boolean refusesTarget(LivingEntity mob, @Nullable LivingEntity newTarget) {
        UUID owner = allyOf(mob);
        if (owner == null || newTarget == null) return false;
        // An ally never targets its own owner, even during a duel.
        if (newTarget instanceof Player p && p.m_20148_().equals(owner)) return true;
        if (isFriendly(owner, newTarget)) {
            UUID theirSide = newTarget instanceof Player ? newTarget.m_20148_() : allyOf(newTarget);
            UUID foe = Duels.opponent(owner);
            // Friendlies are refused unless their side is the owner's current duel opponent.
            return foe == null || !foe.equals(theirSide);
        }
        if (mob.m_19880_().contains("shadowslave.echo")) {
            return false;                                   // echoes take any non-friendly target
        }
        // The owner is only looked up when the mob is on a server; an offline owner means there is
        // no owner's fight.
        ServerPlayer op = mob.m_20194_() == null ? null : mob.m_20194_().m_6846_().m_11259_(owner);
        boolean ownersFight = op != null && (newTarget == op.m_21214_() || newTarget == op.m_21188_());
        if (newTarget instanceof Player foe) {
            UUID opp = Duels.opponent(owner);
            return (opp == null || !opp.equals(foe.m_20148_())) && !ownersFight;
        }
        // Hostile mobs are always allowed, whether or not the owner is fighting them.
        if (newTarget instanceof Mob nm && isHostile(nm)) return false;
        UUID theirOwner = allyOf(newTarget);
        if (theirOwner != null) {
            UUID opp = Duels.opponent(owner);
            return (opp == null || !opp.equals(theirOwner)) && !ownersFight;
        }
        return !ownersFight;                                // neutral mobs only in the owner's fight
    }

    private Allies() {}
}
