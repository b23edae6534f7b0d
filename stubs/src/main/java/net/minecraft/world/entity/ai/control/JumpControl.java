// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** A jump asked for this tick (a goal's, FloatGoal's); the mob's AI step hands it to the mob as its jumping. */
public class JumpControl {
    private final Mob mob;
    protected boolean jump;

    public JumpControl(Mob mob) { this.mob = mob; }

    public void m_24901_() { this.jump = true; }                                  // jump
    public void m_8124_() { this.mob.m_6862_(this.jump); this.jump = false; }     // tick
}
