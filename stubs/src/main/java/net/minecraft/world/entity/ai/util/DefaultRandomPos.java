// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.util;

import javax.annotation.Nullable;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    /** A random block centre within h blocks across and v up or down, on the side away from the given point; null after 10 misses. */
    @Nullable
    public static Vec3 m_148407_(PathfinderMob mob, int h, int v, Vec3 avoid) {
        double awayX = mob.m_20185_() - avoid.f_82479_, awayZ = mob.m_20189_() - avoid.f_82481_;
        for (int i = 0; i < 10; i++) {
            int dx = mob.m_217043_().m_188503_(2 * h + 1) - h, dy = mob.m_217043_().m_188503_(2 * v + 1) - v, dz = mob.m_217043_().m_188503_(2 * h + 1) - h;
            if (dx * awayX + dz * awayZ < 0.0D) continue;
            // No walkability or path check here, unlike Minecraft.
            return new Vec3(Math.floor(mob.m_20185_() + dx) + 0.5D, Math.floor(mob.m_20186_() + dy), Math.floor(mob.m_20189_() + dz) + 0.5D);
        }
        return null;
    }
}
