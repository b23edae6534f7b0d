// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.levelgen;

public class GenerationStep {

    /**
     * Only step here; in Minecraft its ordinal is 6.
     */
    public enum Decoration {
        UNDERGROUND_ORES;
    }
}
