// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.RangedAttackMob;

/** Walks toward its target until within range, then stands and fires the mob's ranged attack at it every interval. */
public class RangedAttackGoal extends Goal {
    private final Mob mob;
    private final RangedAttackMob rangedAttackMob;
    private final double speedModifier;
    private final int attackInterval;
    private final float attackRadius, attackRadiusSqr;
    private LivingEntity target;
    private int attackTime = -1;

    public RangedAttackGoal(RangedAttackMob mob, double speed, int interval, float radius) {
        if (!(mob instanceof Mob m)) throw new IllegalArgumentException("ArrowAttackGoal requires Mob implements RangedAttackMob");
        this.mob = m; this.rangedAttackMob = mob; this.speedModifier = speed; this.attackInterval = interval;
        this.attackRadius = radius; this.attackRadiusSqr = radius * radius;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity t = this.mob.m_5448_();
        if (t == null || !t.m_6084_()) return false;
        this.target = t;
        return true;
    }

    @Override public boolean m_8045_() { return this.m_8036_(); }
    @Override public void m_8041_() { this.target = null; this.attackTime = -1; this.mob.m_21573_().m_26573_(); }
    @Override public boolean m_183429_() { return true; }

    @Override
    public void m_8037_() {
        double d = this.mob.m_20280_(this.target);
        // Stops on range alone here, while Minecraft's also needs the target seen for 5 ticks
        // before it stops.
        if (d > this.attackRadiusSqr) this.mob.m_21573_().m_5624_(this.target, this.speedModifier);
        else this.mob.m_21573_().m_26573_();
        this.mob.m_21563_().m_24960_(this.target, 30.0F, 30.0F);
        if (--this.attackTime == 0) {
            // Holds the shot on range and retries next tick, while Minecraft's holds it only when
            // the target is out of sight.
            if (d > this.attackRadiusSqr) { this.attackTime = 1; return; }
            float f = (float) Math.sqrt(d) / this.attackRadius;
            this.rangedAttackMob.m_6504_(this.target, Math.max(0.1F, Math.min(1.0F, f)));
            this.attackTime = this.attackInterval;
        } else if (this.attackTime < 0) {
            this.attackTime = this.attackInterval;
        }
    }
}
