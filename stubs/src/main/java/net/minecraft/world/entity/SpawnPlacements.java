// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;

public class SpawnPlacements {
    public enum Type {
        ON_GROUND, IN_WATER, NO_RESTRICTIONS, IN_LAVA;
    }

    /** Whether a mob of the type may spawn at a place. */
    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random);
    }
}
