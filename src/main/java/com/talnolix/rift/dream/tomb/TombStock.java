/*
 * Fixed trade tables for the tomb's traders, looked up by a kind's key when TombFolk rebuilds its
 * offers each day. Each entry is a HavenStock.Trade built by one of two helpers: buy makes a
 * coins-for-goods trade and sell a goods-for-coins trade, neither with a second input item. Only
 * three keys have entries; any other key, including the attendant's, finds no list and so gets no
 * offers.
 */
package com.talnolix.rift.dream.tomb;

import com.talnolix.rift.dream.haven.HavenStock;

import java.util.List;
import java.util.Map;

/**
 * Fixed stock of the tomb's traders, keyed by {@link TombKind#key}. Coins buy
 * goods; mob drops and materials sell for coins.
 */
public final class TombStock {

    private TombStock() {}

    /**
     * The player hands over count of the named item and receives price coins, up to uses times a
     * day; sell("minecraft:rotten_flesh", 12, 16, 2) pays 2 coins for 16 rotten flesh, 12 times.
     */
    private static HavenStock.Trade sell(String mob, int uses, int count, int price) {
        return new HavenStock.Trade(mob, count, null, 0, "coins", price, uses);
    }

    /**
     * The player pays price coins for out of the named item, up to uses times a day;
     * buy("minecraft:bread", 24, 1, 6) gives 6 bread for 1 coin, 24 times.
     */
    private static HavenStock.Trade buy(String kind, int uses, int price, int out) {
        return new HavenStock.Trade("coins", price, null, 0, kind, out, uses);
    }

    /** Trades per kind; kinds not listed have no stock. */
    public static final Map<String, List<HavenStock.Trade>> BY_KIND = Map.of(
            // The Seneschal: food, tonics and light.
            "seneschal", List.of(
                    buy("minecraft:bread",            24,  1, 6),
                    buy("minecraft:cooked_beef",      16,  3, 6),
                    buy("minecraft:golden_carrot",    12,  4, 4),
                    buy("ssriftbound:rift_flask",      6, 12, 2),
                    buy("ssriftbound:nightsight_tonic",6, 10, 1),
                    buy("ssriftbound:stamina_draught", 6, 16, 2),
                    buy("minecraft:soul_lantern",     12,  3, 2),
                    buy("minecraft:candle",           16,  2, 4),
                    buy("minecraft:ender_pearl",       4,  9, 1),
                    sell("minecraft:rotten_flesh",    12, 16, 2),
                    sell("minecraft:bone",            12,  8, 2),
                    sell("minecraft:spider_eye",      12,  8, 2)),
            // The Reliquarian: enchanting supplies and rare shards.
            "reliquarian", List.of(
                    buy("minecraft:experience_bottle", 16,  3, 1),
                    buy("minecraft:lapis_lazuli",      16,  1, 4),
                    buy("minecraft:book",              12,  5, 3),
                    buy("minecraft:glow_ink_sac",      12,  4, 3),
                    buy("minecraft:enchanting_table",   2,  9, 1),
                    buy("minecraft:amethyst_shard",     8,  5, 6),
                    buy("minecraft:echo_shard",         2, 30, 1),
                    buy("minecraft:sculk_catalyst",     2, 14, 1),
                    sell("minecraft:amethyst_shard",    8, 12, 3),
                    sell("minecraft:quartz",            8, 16, 3),
                    sell("minecraft:ink_sac",          12,  8, 2)),
            // The Forgewright: metals, fuel and smithing blocks.
            "forgewright", List.of(
                    buy("minecraft:iron_ingot",        16,  3, 4),
                    buy("minecraft:coal",              16,  2, 8),
                    buy("minecraft:gold_ingot",         8,  5, 3),
                    buy("minecraft:diamond",            6, 14, 1),
                    buy("minecraft:anvil",              4,  6, 1),
                    buy("minecraft:grindstone",         4,  3, 1),
                    buy("minecraft:shield",             4,  4, 1),
                    buy("minecraft:chain",              8,  4, 8),
                    sell("minecraft:iron_ingot",       12, 16, 3),
                    sell("minecraft:netherite_scrap",   4,  1, 12),
                    sell("minecraft:gunpowder",        12,  4, 3))
    );
}
