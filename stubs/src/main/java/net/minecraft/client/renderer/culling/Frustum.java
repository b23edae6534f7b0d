// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** What the camera sees; with nothing drawn, every box counts as visible. */
public class Frustum {
    public boolean m_113029_(AABB box) { return true; } // isVisible
}
