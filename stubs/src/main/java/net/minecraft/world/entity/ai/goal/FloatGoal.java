// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;

/** Keeps a mob afloat: in water deeper than its fluid jump threshold, or in lava, it jumps (most ticks), which lifts it. */
public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.JUMP));
        mob.m_21573_().m_7008_(true);                                           // its navigation may float
    }

    @Override public boolean m_8036_() {
        return this.mob.m_20069_() && this.mob.m_204036_(FluidTags.f_13131_) > this.mob.m_20204_() || this.mob.m_20077_();
    }
    @Override public boolean m_183429_() { return true; }
    @Override public void m_8037_() { if (this.mob.m_217043_().m_188501_() < 0.8F) this.mob.m_21569_().m_24901_(); } // tick: jump
}
