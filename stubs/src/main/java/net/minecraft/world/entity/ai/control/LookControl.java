// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Keeps where the mob wants to look; turning the head is steering, which the stand-in leaves out. */
public class LookControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ;
    protected float yMaxRotSpeed, xMaxRotAngle;

    public LookControl(Mob mob) { this.mob = mob; }

    public void m_24964_(Vec3 v) { this.m_24946_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public void m_148051_(Entity e) { this.m_24960_(e, 10.0F, (float) this.mob.m_8132_()); }
    public void m_24960_(Entity e, float yMax, float xMax) { this.set(e.m_20185_(), e.m_20188_(), e.m_20189_(), yMax, xMax); }
    /**
     * Fixed turn speed 10, where Minecraft takes the mob's own.
     */
    public void m_24946_(double x, double y, double z) { this.set(x, y, z, 10.0F, (float) this.mob.m_8132_()); }

    private void set(double x, double y, double z, float yMax, float xMax) {
        this.wantedX = x; this.wantedY = y; this.wantedZ = z; this.yMaxRotSpeed = yMax; this.xMaxRotAngle = xMax;
    }
}
