// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;

/** Width and height of an entity's box; fixed ones do not scale. */
public class EntityDimensions {
    public final float width;
    public final float height;
    public final boolean fixed;

    public EntityDimensions(float width, float height, boolean fixed) {
        this.width = width;
        this.height = height;
        this.fixed = fixed;
    }

    public AABB m_20384_(double x, double y, double z) {                        // makeBoundingBox
        float w = width / 2.0F;
        return new AABB(x - w, y, z - w, x + w, y + height, z + w);
    }

    public EntityDimensions m_20388_(float factor) { return m_20390_(factor, factor); } // scale
    public EntityDimensions m_20390_(float w, float h) { return fixed || w == 1.0F && h == 1.0F ? this : m_20395_(width * w, height * h); }
    public static EntityDimensions m_20395_(float width, float height) { return new EntityDimensions(width, height, false); } // scalable
    public static EntityDimensions m_20398_(float width, float height) { return new EntityDimensions(width, height, true); }  // fixed

    @Override public String toString() { return "EntityDimensions w=" + width + ", h=" + height + ", fixed=" + fixed; }
}
