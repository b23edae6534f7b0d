// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    public static VoxelShape m_83040_() { return EMPTY; } // empty (the mod's walk-through seed uses it as its collision shape)
    public static VoxelShape m_83144_() { return BLOCK; } // block
    /**
     * Inverted bounds give the empty shape here; Minecraft throws IllegalArgumentException for
     * them.
     */
    public static VoxelShape m_83048_(double x1, double y1, double z1, double x2, double y2, double z2) { // box
        return x1 < x2 && y1 < y2 && z1 < z2 ? new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2))) : EMPTY;
    }
}
