package com.talnolix.rift.skill;

import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.Seasons;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The query side: node levels, tree levels and summed node flags, plus the XP entry point.
 */
public final class Skills {

    private Skills() {}

    public static int node(Player p, String tree, String node) {
        return SkillState.nodeLevel(p, tree, node);
    }

    public static boolean has(Player p, String tree, String node) {
        return node(p, tree, node) > 0;
    }

    public static int level(Player p, String tree) {
        SkillTree t = SkillData.get(tree);
        return t == null ? 0 : SkillState.level(p, t);
    }

    /**
     * Sum of a flag's amount times node level over every node the player has, across all trees.
     */
    public static double flag(Player p, String flag) {
        double sum = 0;
        for (SkillTree t : SkillData.all()) {
            for (SkillTree.Node n : t.nodes()) {
                // Capped by max level as in SkillState.spent, so levels stored above the current
                // max level do not count.
                int lvl = Math.min(n.maxLevel(), SkillState.nodeLevel(p, t.id(), n.id()));
                if (lvl <= 0) continue;
                for (SkillTree.Effect fx : n.effects()) {
                    if ("flag".equals(fx.type()) && flag.equals(fx.flag())) sum += fx.amount() * lvl;
                }
            }
        }
        return sum;
    }

    /** Awards tree XP scaled by the season multiplier, if skills are enabled. */
    public static void award(ServerPlayer p, String tree, String sourceKey, double amount) {
        if (!RiftConfig.SKILLS_ENABLED.get()) return;
        SkillTree t = SkillData.get(tree);
        // The season multiplier is applied before fatigue thinning, so it also raises the fatigue
        // that builds up.
        if (t != null) SkillState.award(p, t, sourceKey, amount * Seasons.xpMul(p.f_8924_));
    }
}
