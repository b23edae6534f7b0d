// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {

    /**
     * Order differs from Minecraft's, so ordinals do too.
     */
    public enum Types {
        MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR, OCEAN_FLOOR_WG, WORLD_SURFACE, WORLD_SURFACE_WG;
    }
}
