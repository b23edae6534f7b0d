// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The stand-in's path is the straight line to the target (no obstacles): each tick the mob moves along it
 * by its movement speed times the speed modifier, until it arrives or is stopped. As pushing keeps living
 * entities apart, a walk toward one (a living entity where the walk ends) ends where their boxes meet;
 * a walk the ground holds above its end ends there too.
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
        boolean last = dist <= Math.max(step, 1.0E-4);
        if (!last && step <= 0.0) return;
        Vec3 move = last ? to : to.m_82490_(step / dist);
        if (!last) {
            this.mob.m_146922_((float) (Math.atan2(to.z, to.x) * 180.0 / Math.PI) - 90.0F);
            this.mob.m_5618_(this.mob.m_146908_());
        }
        // the living entities where the walk ends: the step stops where the mob's box meets the first of them
        AABB box = this.mob.m_20191_(), end = box.m_82383_(to).m_82400_(1.0E-7);
        double meet = 1.0;
        for (Entity e : this.level.m_6249_(this.mob, end, e -> e instanceof LivingEntity l && l.m_6084_() && !this.mob.m_20365_(l)))
            meet = Math.min(meet, Math.max(0.0, meets(box, move, e.m_20191_())));
        if (last || meet < 1.0) this.target = null;
        double y = this.mob.m_20186_() + move.y * meet;
        this.mob.m_6478_(MoverType.SELF, move.m_82490_(meet));
        // the ground holds it above the end of the walk, within a step of it: as near as it gets
        if (this.target != null && this.mob.m_20186_() > y + 1.0E-7) {
            Vec3 left = this.target.m_82546_(this.mob.m_20182_());
            if (left.x * left.x + left.z * left.z <= step * step) this.target = null;
        }
    }

    /** The part of the move after which box a, moved along it, first touches box b (1 or more: not within the move). */
    private static double meets(AABB a, Vec3 move, AABB b) {
        double[] lo = {a.f_82288_, a.f_82289_, a.f_82290_}, hi = {a.f_82291_, a.f_82292_, a.f_82293_};
        double[] olo = {b.f_82288_, b.f_82289_, b.f_82290_}, ohi = {b.f_82291_, b.f_82292_, b.f_82293_};
        double[] d = {move.x, move.y, move.z};
        double enter = Double.NEGATIVE_INFINITY, exit = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-9) {
                if (hi[i] <= olo[i] || lo[i] >= ohi[i]) return 1.0;
                continue;
            }
            double t1 = (olo[i] - hi[i]) / d[i], t2 = (ohi[i] - lo[i]) / d[i];
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
        }
        return enter < exit ? enter : 1.0;
    }
}
