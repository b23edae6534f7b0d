// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Moving the mob is steering, which the stand-in leaves out. */
public class MoveControl {
    protected final Mob mob;

    public MoveControl(Mob mob) { this.mob = mob; }
}
