/*
 * Keeps each player's skill progress in their persistent data, under PlayerPersisted, then
 * ssr_skills, then one compound per tree id holding xp, node levels and per-source fatigue. Level
 * is never stored: it is derived from xp through SkillTree.levelFor. Available points are that
 * level times points per level, minus the cost of bought node levels. buy, respec and clear
 * recompute stats through SkillEffects and resend the state through SkillSync. XP intake goes
 * through finish, which announces level-ups, rechecks Mastery and resends.
 */
package com.talnolix.rift.skill;

import com.talnolix.rift.RiftConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The player's skill progress ({@code PlayerPersisted → ssr_skills → <treeId>}).
 * Stat changes are applied by {@link SkillEffects}.
 */
public final class SkillState {

    private SkillState() {}

    private static final String TAG = "ssr_skills";

    /**
     * Stores the wrapper compounds on first access, so callers get a compound attached to the
     * player's data that they can write into.
     */
    private static CompoundTag root(Player p) {
        CompoundTag data = p.getPersistentData();
        if (!data.m_128425_("PlayerPersisted", 10)) data.m_128365_("PlayerPersisted", new CompoundTag());
        CompoundTag persisted = data.m_128469_("PlayerPersisted");
        if (!persisted.m_128425_(TAG, 10)) persisted.m_128365_(TAG, new CompoundTag());
        return persisted.m_128469_(TAG);
    }

    /**
     * Package-visible so SkillSync reads the same per-tree compound; like root, it stores an empty
     * compound for an unseen tree id, so even a read adds the key.
     */
    static CompoundTag tree(Player p, String id) {
        CompoundTag r = root(p);
        if (!r.m_128425_(id, 10)) r.m_128365_(id, new CompoundTag());
        return r.m_128469_(id);
    }

    public static long xp(Player p, SkillTree t) {
        return tree(p, t.id()).m_128454_("xp");
    }

    public static int level(Player p, SkillTree t) {
        return t.levelFor(xp(p, t));
    }

    public static int nodeLevel(Player p, String tree, String node) {
        // A missing nodes compound or node id reads as 0 without being created.
        return tree(p, tree).m_128469_("nodes").m_128451_(node);
    }

    /** Points currently committed in a tree. */
    public static int spent(Player p, SkillTree t) {
        // Only nodes defined in the tree count, and each stored level is capped at maxLevel; cost
        // 2, stored level 5 and maxLevel 3 spend 6.
        CompoundTag nodes = tree(p, t.id()).m_128469_("nodes");
        int s = 0;
        for (SkillTree.Node n : t.nodes()) {
            s += Math.min(n.maxLevel(), nodes.m_128451_(n.id())) * n.cost();
        }
        return s;
    }

    public static int available(Player p, SkillTree t) {
        // Level 4 with 2 points per level and 6 spent leaves 2; the result can be negative, and
        // then every purchase fails.
        return level(p, t) * t.pointsPerLevel() - spent(p, t);
    }

    /** Why a node cannot currently be bought (null when it can). */
    public static String check(Player p, SkillTree t, SkillTree.Node n) {
        // The first failing check wins, so a maxed node reports that before any level or point
        // shortfall; unknown required ids are skipped and a requirement needs only level 1.
        if (n == null) return "There is no such skill.";
        if (nodeLevel(p, t.id(), n.id()) >= n.maxLevel()) return "Already at its highest level.";
        if (level(p, t) < n.minTreeLevel()) return "Needs " + t.name() + " level " + n.minTreeLevel() + ".";
        for (String r : n.requires()) {
            SkillTree.Node req = t.node(r);
            if (req != null && nodeLevel(p, t.id(), r) < 1) return "Needs " + req.name() + " first.";
        }
        if (available(p, t) < n.cost()) return "Not enough points (needs " + n.cost() + ").";
        return null;
    }

    /** Spends a point on a node. Returns an error message, or null on success. */
    public static String buy(ServerPlayer p, SkillTree t, String nodeId) {
        SkillTree.Node n = t.node(nodeId);
        String err = check(p, t, n);
        if (err != null) return err;

        CompoundTag tt = tree(p, t.id());
        // The nodes compound is stored here because nodeLevel reads it without creating it; each
        // call buys one level.
        if (!tt.m_128425_("nodes", 10)) tt.m_128365_("nodes", new CompoundTag());
        CompoundTag nodes = tt.m_128469_("nodes");
        nodes.m_128405_(nodeId, nodes.m_128451_(nodeId) + 1);

        SkillEffects.apply(p);
        SkillSync.send(p, false);
        return null;
    }

    /** Refunds a tree's points. */
    public static void respec(ServerPlayer p, SkillTree t) {
        // Only node levels go, so xp, level and fatigue stay and every spent point becomes
        // available again.
        tree(p, t.id()).m_128473_("nodes");
        SkillEffects.apply(p);
        SkillSync.send(p, false);
    }

    /** Wipes a tree entirely. */
    public static void clear(ServerPlayer p, SkillTree t) {
        CompoundTag r = root(p);
        // Drops the whole tree compound, resetting xp, node levels and fatigue together.
        r.m_128473_(t.id());
        SkillEffects.apply(p);
        SkillSync.send(p, false);
    }

    // ---------------------------------------------------------------------------------------
    // XP intake. Adds the points, prints a line on each level-up and re-checks Mastery.
    // ---------------------------------------------------------------------------------------

    /** Adds an exact amount of XP, bypassing fatigue. */
    public static long addRaw(ServerPlayer p, SkillTree t, long amount) {
        // Non-positive amounts change nothing and skip the Mastery check and sync.
        if (amount <= 0) return 0;
        // Sampled before the write so finish can tell how many levels this grant crossed.
        int before = level(p, t);
        CompoundTag tt = tree(p, t.id());
        tt.m_128356_("xp", tt.m_128454_("xp") + amount);
        finish(p, t, before);
        return amount;
    }

    /**
     * Adds XP thinned by a fatigue soft cap keyed by {@code sourceKey}: repeating the same
     * source yields less and less, recovering over time.
     * Returns the amount actually granted (at least 1).
     */
    public static long award(ServerPlayer p, SkillTree t, String sourceKey, double amount) {
        if (amount <= 0) return 0;
        CompoundTag tt = tree(p, t.id());
        if (!tt.m_128425_("fatigue", 10)) tt.m_128365_("fatigue", new CompoundTag());
        CompoundTag fat = tt.m_128469_("fatigue");

        CompoundTag e = fat.m_128469_(sourceKey);
        long now = p.m_9236_().m_46467_();
        // A source key seen for the first time reads f as 0 and skips recovery.
        double f = e.m_128459_("f");
        if (e.m_128441_("t")) {
            long idle = now - e.m_128454_("t");
            // Recovery is set per minute and 1200 ticks make a minute, so 600 per minute over 2400
            // idle ticks removes 1200 from f, floored at 0.
            double recovered = RiftConfig.SKILLS_RECOVERY_PER_MINUTE.get() / 1200.0 * idle;
            f = Math.max(0, f - recovered);
        }
        // With soft cap 100, f 100 and amount 10, the grant is 10 / 2 = 5; a cap below 1 is
        // treated as 1 so the divisor stays positive.
        double eff = amount / (1.0 + f / Math.max(1, RiftConfig.SKILLS_SOFT_CAP.get()));

        CompoundTag ne = new CompoundTag();
        // Fatigue grows by the raw amount, not the granted one, and the current time becomes the
        // new recovery baseline.
        ne.m_128347_("f", f + amount);
        ne.m_128356_("t", now);
        fat.m_128365_(sourceKey, ne);

        // Floored at 1, so even a heavily fatigued source grants something.
        long given = Math.max(1, Math.round(eff));
        int before = level(p, t);
        tt.m_128356_("xp", tt.m_128454_("xp") + given);
        finish(p, t, before);
        return given;
    }

    /**
     * Jumping from level 2 to 4 with 2 points per level reports 4 points; Mastery check and sync
     * run on every intake, level-up or not.
     */
    private static void finish(ServerPlayer p, SkillTree t, int before) {
        int after = level(p, t);
        if (after > before) {
            p.m_213846_(Component.m_237110_("ssriftbound.skill.levelup",
                    t.name(), after, (after - before) * t.pointsPerLevel()).m_130940_(ChatFormatting.GOLD));
        }
        Mastery.check(p);
        SkillSync.send(p, false);
    }
}
