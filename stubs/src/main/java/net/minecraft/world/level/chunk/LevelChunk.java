// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

// A 16x16 column of its level: reads and writes go to the level's kept blocks.
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) { super(pos); this.level = level; }

    @Override public BlockState m_8055_(BlockPos pos) { return level.m_8055_(pos); }
    @Override public BlockEntity m_7702_(BlockPos pos) { return level.m_7702_(pos); }
    @Override public int m_141928_() { return level.m_141928_(); }
    @Override public int m_141937_() { return level.m_141937_(); }
    public Map<BlockPos, BlockEntity> m_62954_() { return level.blockEntitiesIn(f_187604_.f_45578_, f_187604_.f_45579_); } // getBlockEntities
    @Override public Set<BlockPos> m_5928_() { return m_62954_().keySet(); }
    // The whole chunk takes the biome the resolver gives for its corner (biomes are kept per chunk).
    @Override public void m_183442_(BiomeResolver resolver, Climate.Sampler sampler) {
        Holder<Biome> biome = resolver.m_203407_(f_187604_.m_45604_() >> 2, level.m_141937_() >> 2, f_187604_.m_45605_() >> 2, sampler);
        level.setChunkBiome(f_187604_, biome);
    }
}
