/*
 * Holds the client copy of the skill trees and the player's progress in them. apply replaces both
 * when a sync packet arrives. The tree list is rebuilt only when the packet carries tree JSON,
 * while the state tag is replaced on every packet. The read helpers look up the state tag by tree
 * id, and level, spent and available points are worked out from the xp and node levels stored
 * there.
 */
package com.talnolix.rift.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.talnolix.rift.net.SkillSyncPacket;
import com.talnolix.rift.skill.SkillTree;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

/** Client mirror of the player's skill trees. */
public final class ClientSkills {
    private ClientSkills() {}

    public static List<SkillTree> trees = List.of();
    public static CompoundTag state = new CompoundTag();

    public static void apply(SkillSyncPacket m) {
        if (m.withTrees()) {
            List<SkillTree> out = new ArrayList<>();
            try {
                for (JsonElement e : JsonParser.parseString(m.trees()).getAsJsonArray()) {
                    out.add(SkillTree.parse(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject()));
                }
            } catch (Exception ex) {
                // One malformed entry throws away the whole list, so trees ends up empty rather
                // than partly filled.
                out.clear();
            }
            trees = out;
        }
        state = m.state() == null ? new CompoundTag() : m.state();
    }

    public static long xp(SkillTree t) {
        return state.m_128469_(t.id()).m_128454_("xp");
    }

    public static int level(SkillTree t) {
        return t.levelFor(xp(t));
    }

    public static int nodeLevel(SkillTree t, String node) {
        return state.m_128469_(t.id()).m_128469_("nodes").m_128451_(node);
    }

    public static int spent(SkillTree t) {
        int s = 0;
        // Stored node levels above maxLevel are capped before they are multiplied by cost. For
        // example, maxLevel 3, a stored level of 5 and a cost of 2 add 6.
        for (SkillTree.Node n : t.nodes()) s += Math.min(n.maxLevel(), nodeLevel(t, n.id())) * n.cost();
        return s;
    }

    public static int available(SkillTree t) {
        // Example: level 4 with 2 points per level and 6 spent gives 2. The result goes negative
        // if the stored node levels cost more than the level grants.
        return level(t) * t.pointsPerLevel() - spent(t);
    }

    /** All of the player's "active" abilities from nodes with at least one level. */
    public record Active(String ability, String name, int level) {}

    public static java.util.List<Active> actives() {
        java.util.List<Active> out = new java.util.ArrayList<>();
        for (SkillTree t : trees) {
            for (SkillTree.Node n : t.nodes()) {
                int lvl = Math.min(n.maxLevel(), nodeLevel(t, n.id()));
                // Only nodes with at least one capped level count. Each of their effects of type
                // "active" adds one entry, with the effect's flag as the ability id.
                if (lvl <= 0) continue;
                for (SkillTree.Effect fx : n.effects()) {
                    if ("active".equals(fx.type())) out.add(new Active(fx.flag(), n.name(), lvl));
                }
            }
        }
        return out;
    }
}
