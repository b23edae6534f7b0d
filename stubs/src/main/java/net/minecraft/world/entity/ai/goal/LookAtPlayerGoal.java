// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Now and then picks the nearest entity of a class within range and looks at it for a while. */
public class LookAtPlayerGoal extends Goal {
    private final Mob mob;
    @Nullable protected Entity lookAt;
    private final float lookDistance;
    private final Class<? extends LivingEntity> lookAtType;
    private final float probability;
    private int lookTime;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> type, float distance) { this(mob, type, distance, 0.02F); }

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> type, float distance, float probability) {
        this.mob = mob; this.lookAtType = type; this.lookDistance = distance; this.probability = probability;
        this.m_7021_(EnumSet.of(Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (this.mob.m_217043_().m_188501_() >= this.probability) return false;
        // A current target is kept as what to look at here, while Minecraft's sets it and then
        // replaces it with the nearest match found.
        if (this.mob.m_5448_() != null) this.lookAt = this.mob.m_5448_();
        else {
            this.lookAt = null;
            double best = this.lookDistance * this.lookDistance;
            for (LivingEntity e : this.mob.m_9236_().m_45976_(this.lookAtType, this.mob.m_20191_().m_82377_(this.lookDistance, 3.0D, this.lookDistance))) {
                double d = this.mob.m_20280_(e);
                if (e != this.mob && d <= best) { best = d; this.lookAt = e; }
            }
        }
        return this.lookAt != null;
    }

    @Override
    public boolean m_8045_() {
        return this.lookAt != null && this.lookAt.m_6084_() && this.lookTime > 0
            && this.mob.m_20280_(this.lookAt) <= this.lookDistance * this.lookDistance;
    }

    @Override public void m_8056_() { this.lookTime = this.m_183277_(40 + this.mob.m_217043_().m_188503_(40)); }
    @Override public void m_8041_() { this.lookAt = null; }
    @Override public void m_8037_() { if (this.lookAt != null && this.lookAt.m_6084_()) { this.mob.m_21563_().m_148051_(this.lookAt); --this.lookTime; } }
}
