// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The stand-in's path is the straight line to the target (no obstacles): each tick the mob moves along it
 * by its movement speed times the speed modifier, until it arrives or is stopped.
 */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private boolean canFloat;
    @Nullable private Vec3 target;
    private double speedModifier;

    public PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }

    public boolean m_26519_(double x, double y, double z, double speed) { // moveTo: the straight path is always found
        this.target = new Vec3(x, y, z);
        this.speedModifier = speed;
        return true;
    }
    public boolean m_5624_(Entity entity, double speed) { return m_26519_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), speed); } // moveTo(entity): to where it stands now
    public boolean m_26571_() { return this.target == null; }                            // isDone
    public void m_26573_() { this.target = null; }                                         // stop
    public void m_7008_(boolean canFloat) { this.canFloat = canFloat; }                    // setCanFloat

    /** Host side of the mob's AI step: one step along the line, facing the way it goes; done on arrival. */
    public void tick() {
        if (this.target == null) return;
        Vec3 to = this.target.m_82546_(this.mob.m_20182_());
        double dist = to.m_82553_(), step = this.mob.m_21133_(Attributes.f_22279_) * this.speedModifier;
        if (dist <= Math.max(step, 1.0E-4)) { this.target = null; this.mob.m_6478_(MoverType.SELF, to); return; }
        if (step <= 0.0) return;
        this.mob.m_146922_((float) (Math.atan2(to.z, to.x) * 180.0 / Math.PI) - 90.0F);
        this.mob.m_5618_(this.mob.m_146908_());
        this.mob.m_6478_(MoverType.SELF, to.m_82490_(step / dist));
    }
}
