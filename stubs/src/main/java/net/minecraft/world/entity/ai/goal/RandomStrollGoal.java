// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.PathfinderMob;

/** Wanders to random places. The stand-in picks no stroll position, so it never starts. */
public class RandomStrollGoal extends Goal {
    private final PathfinderMob mob;
    private final double speedModifier;
    private int interval;

    public RandomStrollGoal(PathfinderMob mob, double speed) { this(mob, speed, 120); }
    public RandomStrollGoal(PathfinderMob mob, double speed, int interval) {
        this.mob = mob; this.speedModifier = speed; this.interval = interval;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override public boolean m_8036_() { return false; }
    @Override public boolean m_8045_() { return !this.mob.m_21573_().m_26571_(); }
    @Override public void m_8041_() { this.mob.m_21573_().m_26573_(); }
}
