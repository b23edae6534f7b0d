// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.PathfinderMob;

/** Walks back into the restriction area; the stand-in picks no position in the area, so it never starts. */
public class MoveTowardsRestrictionGoal extends Goal {
    private final PathfinderMob mob;
    private final double speedModifier;

    public MoveTowardsRestrictionGoal(PathfinderMob mob, double speed) { this.mob = mob; this.speedModifier = speed; this.m_7021_(EnumSet.of(Goal.Flag.MOVE)); }

    @Override public boolean m_8036_() { return false; }
}
