// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

// The world-generation noise of a level; the stand-in generates no terrain, so it holds an empty sampler.
public class RandomState {
    private final Climate.Sampler sampler = new Climate.Sampler();
    public Climate.Sampler m_224579_() { return sampler; } // sampler
}
