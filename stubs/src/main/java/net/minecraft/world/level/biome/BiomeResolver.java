// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.biome;

public interface BiomeResolver {
    net.minecraft.core.Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler); // getNoiseBiome
}
