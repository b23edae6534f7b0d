/*
 * Holds the fixed trade lists of the school's folk, keyed by the kind's key string. SchoolFolk
 * reads its kind's list with getOrDefault at most once per in-game day and turns each entry into a
 * merchant offer. Students and prefects have no entry, so they get an empty list and speak a line
 * instead of opening a trade screen. The id "coins" resolves to the currency item; any other id is
 * looked up in the item registry. An entry whose input or result item cannot be found is dropped.
 */
package com.talnolix.rift.dream.school;

import com.talnolix.rift.dream.haven.HavenStock;

import java.util.List;

import java.util.Map;

/**
 * The trades of the school's people, keyed by {@link SchoolKind#key}: a professor's experience
 * bottles and study supplies, a librarian's paper, ink and books, the caretaker's spares, the
 * groundskeeper's seeds. Coins flow both ways. Uses the same {@link HavenStock.Trade} records; kinds
 * without an entry have nothing to trade.
 */
public final class SchoolStock {

    /**
     * Static data only; never instantiated.
     */
    private SchoolStock() {}

    /**
     * Map.of builds an immutable map and rejects duplicate keys. A key that differs from a
     * SchoolKind key string leaves that kind with no trades and no error. Each entry is read in
     * SchoolFolk as input id and count, optional second input (null, 0 here), result id and count,
     * then the use limit. For example, the professor's first entry offers 3 coins for 1 experience
     * bottle, 16 times. Because the offers are rebuilt each in-game day, that limit resets daily.
     * Counts above an item's stack size are clamped to it.
     */
    public static final Map<String, List<HavenStock.Trade>> BY_KIND = Map.of(
            "professor", List.of(
                    new HavenStock.Trade("coins", 3, null, 0, "minecraft:experience_bottle", 1, 16),
                    new HavenStock.Trade("coins", 2, null, 0, "minecraft:writable_book", 1, 8),
                    new HavenStock.Trade("coins", 1, null, 0, "minecraft:lapis_lazuli", 4, 16),
                    new HavenStock.Trade("coins", 12, null, 0, "ssriftbound:rift_flask", 2, 6),
                    new HavenStock.Trade("coins", 10, null, 0, "ssriftbound:nightsight_tonic", 1, 6),
                    new HavenStock.Trade("coins", 16, null, 0, "ssriftbound:stamina_draught", 2, 6),
                    new HavenStock.Trade("coins", 9, null, 0, "minecraft:enchanting_table", 1, 2),
                    new HavenStock.Trade("coins", 8, null, 0, "minecraft:clock", 1, 4)),
            "librarian", List.of(
                    new HavenStock.Trade("coins", 3, null, 0, "minecraft:bookshelf", 1, 12),
                    new HavenStock.Trade("coins", 1, null, 0, "minecraft:paper", 8, 24),
                    new HavenStock.Trade("coins", 4, null, 0, "minecraft:glow_ink_sac", 3, 12),
                    new HavenStock.Trade("coins", 6, null, 0, "minecraft:lectern", 1, 6),
                    new HavenStock.Trade("coins", 5, null, 0, "minecraft:book", 4, 12),
                    // Bought for coins.
                    new HavenStock.Trade("minecraft:paper", 16, null, 0, "coins", 2, 12),
                    new HavenStock.Trade("minecraft:feather", 8, null, 0, "coins", 2, 12),
                    new HavenStock.Trade("minecraft:ink_sac", 8, null, 0, "coins", 2, 12)),
            "caretaker", List.of(
                    new HavenStock.Trade("coins", 1, null, 0, "minecraft:torch", 16, 24),
                    new HavenStock.Trade("coins", 3, null, 0, "minecraft:lantern", 2, 12),
                    new HavenStock.Trade("coins", 4, null, 0, "minecraft:bucket", 1, 6),
                    new HavenStock.Trade("coins", 7, null, 0, "minecraft:bell", 1, 3),
                    new HavenStock.Trade("coins", 4, null, 0, "minecraft:iron_bars", 12, 8),
                    new HavenStock.Trade("coins", 3, null, 0, "minecraft:chain", 4, 8),
                    // Mob drops bought for coins.
                    new HavenStock.Trade("minecraft:rotten_flesh", 16, null, 0, "coins", 2, 12),
                    new HavenStock.Trade("minecraft:bone", 8, null, 0, "coins", 2, 12),
                    new HavenStock.Trade("minecraft:spider_eye", 8, null, 0, "coins", 2, 12),
                    new HavenStock.Trade("minecraft:gunpowder", 4, null, 0, "coins", 3, 12)),
            "groundskeeper", List.of(
                    new HavenStock.Trade("coins", 1, null, 0, "minecraft:wheat_seeds", 8, 24),
                    new HavenStock.Trade("coins", 2, null, 0, "minecraft:bone_meal", 8, 16),
                    new HavenStock.Trade("coins", 3, null, 0, "minecraft:oak_sapling", 2, 12),
                    new HavenStock.Trade("coins", 4, null, 0, "minecraft:sweet_berries", 8, 12),
                    new HavenStock.Trade("coins", 6, null, 0, "minecraft:honey_bottle", 2, 8),
                    new HavenStock.Trade("coins", 3, null, 0, "minecraft:shears", 1, 4),
                    new HavenStock.Trade("minecraft:wheat", 16, null, 0, "coins", 2, 12),
                    new HavenStock.Trade("minecraft:carrot", 16, null, 0, "coins", 2, 12),
                    new HavenStock.Trade("minecraft:potato", 16, null, 0, "coins", 2, 12)));
}
