package com.talnolix.dream.region;

import com.talnolix.TalnoLix;

import java.util.Locale;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

/**
 * Maps a region and a chest kind to its loot table id,
 * {@code chests/<region>/<kind>}.
 */
public final class ChestLoot {

    public static ResourceLocation table(String region, Enum<?> kind) {
        // Locale.ROOT keeps the lower-casing independent of the server locale. For example, CAMP
        // becomes camp in every locale.
        return TalnoLix.id("chests/" + region + "/" + kind.name().toLowerCase(Locale.ROOT));
    }

    /** Sets the kind's table on a chest, seeded from the given random. */
    public static BiConsumer<ChestBlockEntity, RandomSource> loot(
            String region, Enum<?> kind) {
        ResourceLocation id = table(region, kind);
        // A fresh seed is drawn from r each time the consumer runs, so every chest gets its own
        // roll.
        return (chest, r) -> chest.m_59626_(id, r.m_188505_());
    }

    private ChestLoot() {
    }
}
