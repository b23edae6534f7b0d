package com.talnolix.dream.isles;

import com.talnolix.dream.region.ChestLoot;

import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

/**
 * Loot tables and chest fillers for the Chained Isles' camp, tower and Anchor chests.
 */
public final class IslesLoot {

	public enum Kind { CAMP, TOWER, ANCHOR }

	/**
	 * Tables are keyed by the "isles" group plus the kind, so each kind needs its own entry.
	 */
	public static ResourceLocation table(Kind kind) {
		return ChestLoot.table("isles", kind);
	}

	public static BiConsumer<ChestBlockEntity, RandomSource> loot(Kind kind) {
		// Same "isles" group and kind as table(), so the filler matches the table.
		return ChestLoot.loot("isles", kind);
	}

	private IslesLoot() {
	}
}
