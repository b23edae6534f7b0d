// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

// A shape as the list of boxes it is made of (block coordinates 0..1).
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean m_83281_() { return boxes.isEmpty(); } // isEmpty
    public List<AABB> m_83299_() { return boxes; } // toAabbs
}
