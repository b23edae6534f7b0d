// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public interface LevelReader extends BlockGetter {
    boolean m_5776_(); // isClientSide
    /**
     * Always true in this stub; Minecraft checks that each chunk between the positions is loaded.
     */
    default boolean m_46832_(BlockPos from, BlockPos to) { return true; } // hasChunksAt: every chunk is present
    DimensionType m_6042_(); // dimensionType
    ChunkAccess m_6325_(int chunkX, int chunkZ); // getChunk
    default ChunkAccess m_46865_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); } // getChunk
    boolean m_7232_(int chunkX, int chunkZ); // hasChunk
    default boolean m_46805_(BlockPos pos) { return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); } // hasChunkAt
    int m_6924_(Heightmap.Types type, int x, int z); // getHeight
    default BlockPos m_5452_(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_()); } // getHeightmapPos
    Holder<Biome> m_204166_(BlockPos pos); // getBiome
    int m_45517_(LightLayer layer, BlockPos pos); // getBrightness
    int m_46803_(BlockPos pos); // getMaxLocalRawBrightness
    default boolean m_45527_(BlockPos pos) { return m_45517_(LightLayer.SKY, pos) >= 15; } // canSeeSky
    /**
     * Fixed at 63; Minecraft's server levels ask their chunk generator.
     */
    default int m_5736_() { return 63; } // getSeaLevel
    boolean m_45772_(AABB box); // noCollision
    boolean m_45756_(Entity entity, AABB box); // noCollision
    default boolean m_45786_(Entity entity) { return m_45756_(entity, entity.m_20191_()); } // noCollision
    boolean m_45784_(Entity entity); // isUnobstructed
}
