// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/** Every interval ticks, targets the nearest living entity of the class within the mob's follow range (scaled by how visible it is) that passes the filter (and is in sight, where it must see it). */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    private final Class<T> targetType;
    private final int randomInterval;
    private final Predicate<LivingEntity> filter;
    private final boolean mustSee;
    private T found;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach, Predicate<LivingEntity> filter) {
        super(mob);
        this.targetType = targetType; this.randomInterval = m_186073_(randomInterval); this.filter = filter; this.mustSee = mustSee;
        this.m_7021_(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        if (this.randomInterval > 0 && this.mob.m_217043_().m_188503_(this.randomInterval) != 0) return false;
        found = null;
        double range = this.followDistance();
        // Searches the follow range every way; Minecraft's search box reaches only 4 blocks up and
        // down.
        for (T t : this.mob.m_9236_().m_6443_(targetType, this.mob.m_20191_().m_82400_(range), e -> e != this.mob && fair(e)
                && (filter == null || filter.test(e)) && (!mustSee || this.mob.m_142582_(e)) && this.mob.m_20280_(e) <= Math.pow(Math.max(range * e.m_20968_(this.mob), 2.0), 2)))
            if (found == null || this.mob.m_20280_(t) < this.mob.m_20280_(found)) found = t;
        return found != null;
    }

    @Override public void m_8056_() { this.mob.m_6710_(found); }
}
