// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Path finding is steering, which the stand-in leaves out: no path is ever found, so the mob stays put. */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private boolean canFloat;

    public PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }

    public boolean m_26519_(double x, double y, double z, double speed) { return false; } // moveTo: no path
    public boolean m_5624_(Entity entity, double speed) { return false; }                 // moveTo: no path
    public boolean m_26571_() { return true; }                                              // isDone
    public void m_26573_() {}                                                               // stop
    public void m_7008_(boolean canFloat) { this.canFloat = canFloat; }                    // setCanFloat
}
