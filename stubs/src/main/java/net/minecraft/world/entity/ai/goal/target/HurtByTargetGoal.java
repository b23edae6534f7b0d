// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

/** Targets whatever last hurt the mob, once for each new hurt (unless of an ignored class); with alertOthers, nearby mobs of its kind join in. */
public class HurtByTargetGoal extends TargetGoal {
    private final Class<?>[] toIgnoreDamage;
    private Class<?>[] toIgnoreAlert;
    private boolean alertSameType;
    private int timestamp = -1;                                // the hurt it last answered

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob);
        this.toIgnoreDamage = toIgnoreDamage;
        this.m_7021_(EnumSet.of(Goal.Flag.TARGET));
    }

    public HurtByTargetGoal m_26044_(Class<?>... toIgnoreAlert) { // setAlertOthers
        this.alertSameType = true; this.toIgnoreAlert = toIgnoreAlert;
        return this;
    }

    @Override
    public boolean m_8036_() {
        LivingEntity attacker = this.mob.m_21188_();
        if (this.mob.m_21213_() == this.timestamp || !fair(attacker)) return false;
        for (Class<?> c : toIgnoreDamage) if (c.isInstance(attacker)) return false;
        return true;
    }

    @Override
    public void m_8056_() {
        LivingEntity attacker = this.mob.m_21188_();
        this.mob.m_6710_(attacker);
        this.timestamp = this.mob.m_21213_();
        if (!alertSameType) return;
        // Alerts within 16 of the box; Minecraft uses the follow range across, 10 blocks
        // vertically.
        for (Mob other : this.mob.m_9236_().m_6443_(this.mob.getClass(), this.mob.m_20191_().m_82400_(16.0), m -> m != this.mob && m.m_5448_() == null)) {
            boolean ignored = false;
            for (Class<?> c : toIgnoreAlert) if (c.isInstance(other)) ignored = true;
            if (!ignored) other.m_6710_(attacker);
        }
    }
}
