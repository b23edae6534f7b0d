// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;

/** Chases the target (steering does nothing) and hits it when it is within reach. */
public class MeleeAttackGoal extends Goal {
    private final PathfinderMob mob;
    private final double speedModifier;
    private final boolean followingTargetEvenIfNotSeen;
    private int ticksUntilNextAttack;

    public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) {
        this.mob = mob; this.speedModifier = speedModifier; this.followingTargetEvenIfNotSeen = followingTargetEvenIfNotSeen;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private static boolean valid(LivingEntity t) {
        return t != null && t.m_6084_() && !(t instanceof Player p && (p.m_5833_() || p.m_7500_()));
    }

    /**
     * Only a live target that is not a spectator or creative player is needed here, while
     * Minecraft's also wants a path to it or to be within reach.
     */
    @Override public boolean m_8036_() { return valid(this.mob.m_5448_()); }
    @Override public boolean m_8045_() { return valid(this.mob.m_5448_()); }
    @Override public void m_8056_() { this.mob.m_21561_(true); this.ticksUntilNextAttack = 0; }
    @Override public void m_8041_() { this.mob.m_21561_(false); this.mob.m_21573_().m_26573_(); }
    @Override public boolean m_183429_() { return true; }

    @Override
    public void m_8037_() {
        LivingEntity target = this.mob.m_5448_();
        if (target == null) return;
        this.mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        this.mob.m_21573_().m_5624_(target, this.speedModifier);
        this.ticksUntilNextAttack = Math.max(this.ticksUntilNextAttack - 1, 0);
        this.m_6739_(target, this.mob.m_20280_(target));
    }

    protected void m_6739_(LivingEntity target, double distSqr) { // checkAndPerformAttack
        if (distSqr <= this.m_6639_(target) && this.ticksUntilNextAttack <= 0) {
            this.ticksUntilNextAttack = this.m_183277_(20);
            // No arm swing here, while Minecraft's swings the main hand before hitting.
            this.mob.m_7327_(target);
        }
    }

    protected double m_6639_(LivingEntity target) {               // getAttackReachSqr
        float w = this.mob.m_20205_();
        return w * 2.0F * w * 2.0F + target.m_20205_();
    }
}
