package com.talnolix.creature;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * The tier power table — the single source for every number that scales by rank or class.
 *
 * <p>The ladder is steep: each rank multiplies the last, most sharply at the top, so Unholy
 * stands at 5x Corrupted and 40x Dormant in health.
 *
 * <p>Anything absent from parsed data falls back to {@link #DEFAULTS}.
 */
public final class TierTable {

    /** What a rank contributes: its body, its pressure, and its rewards. */
    public record RankStats(
            double health,
            double damage,
            double armor,
            double speed,
            ResourceLocation shard,
            float shardChance,
            float partChance,
            float xp) {}

    /** What a class contributes: shard count, shard chance multiplier and xp. */
    public record ClassStats(int shardCount, float shardChanceMultiplier, float xp) {}

    private final Map<CreatureRank, RankStats> ranks = new EnumMap<>(CreatureRank.class);
    private final Map<CreatureClass, ClassStats> classes = new EnumMap<>(CreatureClass.class);

    /** The built-in balance. */
    public static final TierTable DEFAULTS = defaults();

    /** A rank's stats, falling back to the defaults when this table has no entry. */
    public RankStats rank(CreatureRank rank) {
        RankStats stats = ranks.get(rank);
        // Every rank has a default entry, so this never returns null for a real rank.
        return stats != null ? stats : DEFAULTS.ranks.get(rank);
    }

    /** A class's stats (same fallback rule as {@link #rank}). */
    public ClassStats cls(CreatureClass cls) {
        ClassStats stats = classes.get(cls);
        return stats != null ? stats : DEFAULTS.classes.get(cls);
    }

    /** Parse the {@code tiers} object of the data file, inheriting defaults per key. */
    static TierTable parse(com.google.gson.JsonElement element) {
        TierTable t = new TierTable();
        // The element must be an object named "tiers"; otherwise GsonHelper throws and parsing
        // fails.
        var json = net.minecraft.util.GsonHelper.m_13918_(element, "tiers");
        // A missing "ranks" object becomes empty, leaving every rank on the defaults.
        var ranks = net.minecraft.util.GsonHelper.m_13841_(json, "ranks", new com.google.gson.JsonObject());
        for (String key : ranks.keySet()) {
            CreatureRank rank = CreatureRank.byId(key, null);
            if (rank == null) {
                // Lenient on purpose, so a data file naming an unrecognised rank still loads the
                // rest.
                continue; // unknown keys are ignored, not fatal
            }
            // Each field missing from the rank object takes that rank's default value, so a
            // partial override like {"health": 3} keeps the other seven defaults.
            var r = ranks.getAsJsonObject(key);
            RankStats d = DEFAULTS.ranks.get(rank);
            t.ranks.put(rank, new RankStats(
                    net.minecraft.util.GsonHelper.m_144742_(r, "health", d.health()),
                    net.minecraft.util.GsonHelper.m_144742_(r, "damage", d.damage()),
                    net.minecraft.util.GsonHelper.m_144742_(r, "armor", d.armor()),
                    net.minecraft.util.GsonHelper.m_144742_(r, "speed", d.speed()),
                    new ResourceLocation(net.minecraft.util.GsonHelper.m_13851_(r, "shard", d.shard().toString())),
                    net.minecraft.util.GsonHelper.m_13820_(r, "shard_chance", d.shardChance()),
                    net.minecraft.util.GsonHelper.m_13820_(r, "part_chance", d.partChance()),
                    net.minecraft.util.GsonHelper.m_13820_(r, "xp", d.xp())));
        }
        var classes = net.minecraft.util.GsonHelper.m_13841_(json, "classes", new com.google.gson.JsonObject());
        for (String key : classes.keySet()) {
            CreatureClass cls = CreatureClass.byId(key, null);
            if (cls == null) {
                // Unknown class keys are skipped the same way as unknown ranks.
                continue;
            }
            var c = classes.getAsJsonObject(key);
            ClassStats d = DEFAULTS.classes.get(cls);
            t.classes.put(cls, new ClassStats(
                    net.minecraft.util.GsonHelper.m_13824_(c, "shard_count", d.shardCount()),
                    net.minecraft.util.GsonHelper.m_13820_(c, "shard_chance_multiplier", d.shardChanceMultiplier()),
                    net.minecraft.util.GsonHelper.m_13820_(c, "xp", d.xp())));
        }
        return t;
    }

    /**
     * The built-in steep ladder: Dormant (x1) → Awakened (x2.2) → Fallen (x4.5) → Corrupted (x8)
     * → Great (x14) → Cursed (x24) → Unholy (x40). Each tier's gap widens in both health and damage.
     */
    private static TierTable defaults() {
        // DEFAULTS is built here before any parse call, since parse reads DEFAULTS for missing
        // keys.
        TierTable t = new TierTable();
        ResourceLocation dormant = new ResourceLocation("shadowslave", "dormant_soul_shard");
        ResourceLocation awakened = new ResourceLocation("shadowslave", "awakened_soul_shard");
        ResourceLocation fallen = new ResourceLocation("shadowslave", "fallen_soul_shard");
        ResourceLocation corrupted = new ResourceLocation("shadowslave", "corrupted_soul_shard");

        //                                     hp     dmg    armor  speed shard              shard_ch part_ch xp
        t.ranks.put(CreatureRank.DORMANT,   new RankStats(1.0,  1.0,  0.0,  1.00, dormant,    0.35f, 0.25f,  1f));
        t.ranks.put(CreatureRank.AWAKENED,  new RankStats(2.2,  1.6,  4.0,  1.08, awakened,   0.50f, 0.33f,  2.5f));
        t.ranks.put(CreatureRank.FALLEN,    new RankStats(4.5,  2.4,  8.0,  1.15, fallen,     0.75f, 0.40f,  6f));
        t.ranks.put(CreatureRank.CORRUPTED, new RankStats(8.0,  3.5, 12.0,  1.20, corrupted,  1.00f, 0.50f, 12f));
        // Great and above reuse the corrupted shard at a certain chance, so the ladder grows only
        // in stats and xp.
        t.ranks.put(CreatureRank.GREAT, new RankStats(14.0,  5.0,  16.0,  1.25, corrupted,  1.00f, 0.50f, 25f));
        t.ranks.put(CreatureRank.CURSED,    new RankStats(24.0,  7.0, 20.0, 1.30, corrupted, 1.00f, 0.50f, 50f));
        t.ranks.put(CreatureRank.UNHOLY,   new RankStats(40.0, 10.0, 24.0, 1.35, corrupted, 1.00f, 0.50f, 100f));

        //                                       shards mult  xp
        t.classes.put(CreatureClass.BEAST,   new ClassStats(1, 1.0f, 1f));
        t.classes.put(CreatureClass.MONSTER, new ClassStats(1, 1.3f, 1.3f));
        t.classes.put(CreatureClass.DEMON,   new ClassStats(2, 1.6f, 2f));
        t.classes.put(CreatureClass.DEVIL,   new ClassStats(2, 2.0f, 3f));
        // From Tyrant up the chance multiplier holds at 2.0; only shard count and xp keep rising.
        t.classes.put(CreatureClass.TYRANT,  new ClassStats(3, 2.0f, 5f));
        t.classes.put(CreatureClass.TERROR,  new ClassStats(4, 2.0f, 8f));
        t.classes.put(CreatureClass.TITAN,   new ClassStats(5, 2.0f, 12f));
        return t;
    }
}
