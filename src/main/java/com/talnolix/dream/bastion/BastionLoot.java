package com.talnolix.dream.bastion;

import com.talnolix.dream.region.ChestLoot;

import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

/** Loot tables for the Drowned Bastion's caches; see {@link ChestLoot}. */
public final class BastionLoot {

    /**
     * Each kind names a loot table under the shared "bastion" prefix.
     */
    public enum Kind {
        STORES,
        ARMOURY,
        ISLE
    }

    public static ResourceLocation table(Kind kind) {
        return ChestLoot.table("bastion", kind);
    }

    /** Chest filler for the given kind; see {@link ChestLoot}. */
    public static BiConsumer<ChestBlockEntity, RandomSource>
            loot(Kind kind) {
        return ChestLoot.loot("bastion", kind);
    }

    private BastionLoot() {}
}
