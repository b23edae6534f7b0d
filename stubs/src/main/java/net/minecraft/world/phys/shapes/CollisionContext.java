// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext m_82749_() { return Empty.INSTANCE; } // empty

    enum Empty implements CollisionContext { INSTANCE }
}
