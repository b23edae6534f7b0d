/*
 * Holds one skill tree definition read from a JSON object: its XP curve, level cap, points per
 * level, buyable nodes with requirements and effects, and the XP sources that feed it. parse fills
 * missing fields with defaults and clamps levels, costs and points to at least 1. It also keeps a
 * copy of the source JSON with the id added, which SkillSync forwards to clients. xpFor and
 * levelFor turn cumulative XP into a level, and node looks up nodes by id.
 */
package com.talnolix.rift.skill;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.GsonHelper;

/** One skill tree: a progression bar plus the nodes that spend its points. */
public record SkillTree(
        String id, String name, String desc, int color, int order,
        double xpBase, double xpExp, int maxLevel, int pointsPerLevel,
        List<Node> nodes, List<Source> sources, String json) {

    /**
     * requires lists node ids that need level 1 before this node can be bought, and minTreeLevel
     * gates it on the tree's level.
     */
    public record Node(String id, String name, String desc, List<String> requires,
                       int maxLevel, int cost, int x, int y, int minTreeLevel, List<Effect> effects) {}

    /**
     * Skills.flag sums only effects of type flag, as amount times node level; type defaults to
     * attribute and operation to add.
     */
    public record Effect(String type, String attribute, String operation, double amount, String flag) {}

    public record Source(String type, String filter, double perHealth, double flat, double minHealth) {}

    public static SkillTree parse(String id, JsonObject o) {
        List<Node> nodes = new ArrayList<>();
        for (JsonElement ne : GsonHelper.m_13832_(o, "nodes", new JsonArray())) {
            JsonObject n = ne.getAsJsonObject();
            List<String> req = new ArrayList<>();
            for (JsonElement r : GsonHelper.m_13832_(n, "requires", new JsonArray())) req.add(r.getAsString());
            List<Effect> fx = new ArrayList<>();
            for (JsonElement fe : GsonHelper.m_13832_(n, "effects", new JsonArray())) {
                JsonObject f = fe.getAsJsonObject();
                fx.add(new Effect(
                        GsonHelper.m_13851_(f, "type", "attribute"),
                        GsonHelper.m_13851_(f, "attribute", ""),
                        GsonHelper.m_13851_(f, "operation", "add"),
                        f.has("amount") ? f.get("amount").getAsDouble() : 0.0,
                        GsonHelper.m_13851_(f, "flag", "")));
            }
            nodes.add(new Node(
                    GsonHelper.m_13906_(n, "id"),
                    GsonHelper.m_13851_(n, "name", GsonHelper.m_13906_(n, "id")),
                    GsonHelper.m_13851_(n, "desc", ""),
                    req,
                    Math.max(1, GsonHelper.m_13824_(n, "max_level", 1)),
                    Math.max(1, GsonHelper.m_13824_(n, "cost", 1)),
                    GsonHelper.m_13824_(n, "x", 0),
                    GsonHelper.m_13824_(n, "y", 0),
                    Math.max(0, GsonHelper.m_13824_(n, "min_tree_level", 0)),
                    fx));
        }
        List<Source> src = new ArrayList<>();
        for (JsonElement se : GsonHelper.m_13832_(o, "xp_sources", new JsonArray())) {
            JsonObject s = se.getAsJsonObject();
            src.add(new Source(
                    GsonHelper.m_13851_(s, "type", "kill"),
                    GsonHelper.m_13851_(s, "filter", "hostile"),
                    s.has("per_health") ? s.get("per_health").getAsDouble() : 0.0,
                    s.has("flat") ? s.get("flat").getAsDouble() : 0.0,
                    s.has("min_health") ? s.get("min_health").getAsDouble() : 0.0));
        }
        // The id comes from the caller rather than the object, so it is added to the copy sent to
        // clients.
        JsonObject copy = o.deepCopy();
        copy.addProperty("id", id);
        String color = GsonHelper.m_13851_(o, "color", "ffb347");
        int rgb;
        try {
            // A leading # is dropped; "1ff0000" masks to 0xFF0000, while text that does not parse
            // into an int falls back to the default colour.
            rgb = Integer.parseInt(color.replace("#", ""), 16) & 0xFFFFFF;
        } catch (NumberFormatException e) {
            rgb = 0xFFB347;
        }
        return new SkillTree(
                id,
                GsonHelper.m_13851_(o, "name", id),
                GsonHelper.m_13851_(o, "desc", ""),
                rgb,
                GsonHelper.m_13824_(o, "order", 100),
                o.has("xp_base") ? o.get("xp_base").getAsDouble() : 100.0,
                o.has("xp_exponent") ? o.get("xp_exponent").getAsDouble() : 1.6,
                Math.max(1, GsonHelper.m_13824_(o, "max_level", 20)),
                Math.max(1, GsonHelper.m_13824_(o, "points_per_level", 1)),
                List.copyOf(nodes),
                List.copyOf(src),
                copy.toString());
    }

    /** Cumulative XP needed to BE at {@code level} (level 0 costs nothing). */
    public long xpFor(int level) {
        // With the defaults base 100 and exponent 1.6, level 1 needs 100 and level 2 needs
        // ceil(303.14) = 304.
        if (level <= 0) return 0;
        return (long) Math.ceil(xpBase * Math.pow(level, xpExp));
    }

    /**
     * Climbs from 0 until the next threshold is missed or maxLevel is reached, so with defaults
     * 303 XP is level 1 and 304 is level 2; XP past the cap still gives maxLevel.
     */
    public int levelFor(long xp) {
        int lvl = 0;
        while (lvl < maxLevel && xp >= xpFor(lvl + 1)) lvl++;
        return lvl;
    }

    public Node node(String nodeId) {
        // The first match wins, so a duplicate id hides later nodes; an unknown id returns null,
        // which check reports as no such skill.
        for (Node n : nodes) if (n.id().equals(nodeId)) return n;
        return null;
    }
}
