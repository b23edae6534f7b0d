// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Mob;

/** Keeps a mob afloat in water or lava; the jump itself is steering, which the stand-in leaves out. */
public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) { this.mob = mob; this.m_7021_(EnumSet.of(Goal.Flag.JUMP)); }

    @Override public boolean m_8036_() { return this.mob.m_20069_() || this.mob.m_20077_(); }
    @Override public boolean m_183429_() { return true; }
}
