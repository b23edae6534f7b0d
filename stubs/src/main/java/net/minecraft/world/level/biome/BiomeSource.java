// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

// Where biomes come from: the level's kept biome per chunk.
public class BiomeSource implements BiomeResolver {
    private final net.minecraft.world.level.Level level;
    public BiomeSource(net.minecraft.world.level.Level level) { this.level = level; }
    /**
     * The sampler is ignored and the level's stored biome returned; Minecraft's biome sources pick
     * biomes from climate.
     */
    @Override public Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return level.m_204166_(new net.minecraft.core.BlockPos(quartX << 2, quartY << 2, quartZ << 2));
    }
}
