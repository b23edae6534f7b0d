/*
 * Holds fixed trade lists for two trader kinds, "warden" and "herbalist", as HavenStock.Trade
 * rows. Map.of and List.of make the map and both lists unmodifiable, and looking up any other kind
 * returns null.
 */
package com.talnolix.rift.dream.blight;

import com.talnolix.rift.dream.haven.HavenStock;

import java.util.List;
import java.util.Map;

/** Trade lists for the Blight's traders, keyed by trader kind. */
public final class BlightStock {
    private BlightStock() {}

    /**
     * Every row fills the constructor in one order: a first id and count, a second pair left as
     * null and 0, a third id and count, and a final number. "coins" sits in the first slot in each
     * list's leading rows and in the third slot in its trailing rows; for example, the warden's
     * third row pairs 12 coins with 2 ssriftbound:rift_flask. The warden has 8 rows of the first
     * kind and 3 of the second, the herbalist 7 and 4.
     */
    public static final Map<String, List<HavenStock.Trade>> BY_KIND = Map.of("warden", List.of(
            new HavenStock.Trade("coins", 3,    null, 0, "minecraft:golden_apple", 1, 8),
            new HavenStock.Trade("coins", 2,     null, 0, "minecraft:milk_bucket", 1, 12),
            new HavenStock.Trade("coins", 12,    null, 0, "ssriftbound:rift_flask", 2, 6),
            new HavenStock.Trade("coins", 10,     null, 0, "ssriftbound:nightsight_tonic", 1, 6),
            new HavenStock.Trade("coins", 4,    null, 0, "minecraft:shield", 1, 4),
            new HavenStock.Trade("coins", 3,    null, 0, "minecraft:arrow", 16, 16),
            new HavenStock.Trade("coins", 2,   null, 0, "minecraft:torch", 16, 24),
            new HavenStock.Trade("coins", 9,     null, 0, "minecraft:ender_pearl", 1, 4),
            new HavenStock.Trade("minecraft:nether_wart_block", 8,   null, 0, "coins", 3, 12),
            new HavenStock.Trade("minecraft:rotten_flesh", 16,    null, 0, "coins", 2, 12),
            new HavenStock.Trade("minecraft:bone", 8,           null, 0, "coins", 2, 12)
    ), "herbalist", List.of(
            new HavenStock.Trade("coins", 1,    null, 0, "minecraft:bone_meal", 8, 24),
            new HavenStock.Trade("coins", 4,    null, 0, "minecraft:honey_bottle", 2, 12),
            new HavenStock.Trade("coins", 4,    null, 0, "minecraft:golden_carrot", 4, 12),
            new HavenStock.Trade("coins", 3,    null, 0, "minecraft:glow_berries", 8, 12),
            new HavenStock.Trade("coins", 5,    null, 0, "minecraft:spore_blossom", 1, 6),
            new HavenStock.Trade("coins", 2,    null, 0, "minecraft:oak_sapling", 2, 12),
            new HavenStock.Trade("coins", 3,    null, 0, "minecraft:shears", 1, 4),
            new HavenStock.Trade("minecraft:crimson_fungus", 6,   null, 0, "coins", 3, 12),
            new HavenStock.Trade("minecraft:warped_fungus", 6,    null, 0, "coins", 3, 12),
            new HavenStock.Trade("minecraft:shroomlight", 2,      null, 0, "coins", 3, 12),
            new HavenStock.Trade("minecraft:crimson_roots", 12,   null, 0, "coins", 2, 12)
    ));
}
