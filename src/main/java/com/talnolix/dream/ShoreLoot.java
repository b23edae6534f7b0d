/*
 * Lists the shore's chest kinds and forwards each to ChestLoot under the "shore" prefix, returning
 * either a table's resource location or a callback that takes a chest and a random source.
 */
package com.talnolix.dream;

import com.talnolix.dream.region.ChestLoot;

import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

/** Shore-of-silent-tears chest loot tables; the tables and filling are {@link ChestLoot}'s. */
public final class ShoreLoot {

    public enum Kind {
        CAMP,
        CACHE,
        RUIN,
        CASTLE,
        CASTLE_FOOD,
        SUNKEN_HOUSE,
        SUNKEN_VAULT,
        LIGHTHOUSE
    }

    public static ResourceLocation table(Kind kind) {
        return ChestLoot.table("shore", kind);
    }

    /**
     * Passes the same "shore" prefix and kind as table does.
     */
    public static BiConsumer<ChestBlockEntity, RandomSource>
            loot(Kind kind) {
        return ChestLoot.loot("shore", kind);
    }

    private ShoreLoot() {}
}
