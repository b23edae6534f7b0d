// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

// A level's terrain source: the terrain it reports is the level's blocks (its kept blocks over the generator's layers).
public class ChunkGenerator {
    private final Level level;
    private final BiomeSource biomeSource;

    public ChunkGenerator(Level level) { this.level = level; this.biomeSource = new BiomeSource(level); }

    public BiomeSource m_62218_() { return biomeSource; } // getBiomeSource
    /**
     * Reads the level's height map; Minecraft derives base height from generator noise.
     */
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) { return level.m_6924_(type, x, z); } // getBaseHeight
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor height, RandomState random) { // getBaseColumn
        int min = level.m_141937_();
        BlockState[] states = new BlockState[level.m_141928_()];
        for (int i = 0; i < states.length; i++) states[i] = level.m_8055_(new BlockPos(x, min + i, z));
        return new NoiseColumn(min, states);
    }
}
