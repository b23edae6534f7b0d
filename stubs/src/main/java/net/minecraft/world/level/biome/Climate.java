// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.biome;

public class Climate {
    // The climate noise of a world; the stand-in generates no terrain, so it carries no noise.
    public static class Sampler {
    }
}
