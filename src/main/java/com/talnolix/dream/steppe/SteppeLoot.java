/*
 * Maps each steppe cache kind to a loot table id and a chest filler, handing both to ChestLoot
 * under the "steppe" name.
 */
package com.talnolix.dream.steppe;

import com.talnolix.dream.region.ChestLoot;

import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

/** The steppe's cache loot tables. */
public final class SteppeLoot {

    private SteppeLoot() {}

    public enum Kind { HOLD, HOLD_FOOD, BARROW, GREAT_BARROW }

    /**
     * The same kind gives the same table that loot() fills from.
     */
    public static ResourceLocation table(Kind kind) { return ChestLoot.table("steppe", kind); }

    public static BiConsumer<ChestBlockEntity, RandomSource> loot(Kind kind) {
        return ChestLoot.loot("steppe", kind);
    }
}
