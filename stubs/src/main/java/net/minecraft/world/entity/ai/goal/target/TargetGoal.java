// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/** A goal that picks the mob's target: it holds while the target lives, is fair game and stays within the mob's follow range; when it stops, the mob drops its target. */
public abstract class TargetGoal extends Goal {
    protected final Mob mob;

    protected TargetGoal(Mob mob) { this.mob = mob; }

    /** Alive, and not a player in creative or spectator mode. */
    protected static boolean fair(LivingEntity t) {
        return t != null && t.m_6084_() && !(t instanceof Player p && (p.m_5833_() || p.m_7500_()));
    }

    protected double followDistance() {
        AttributeInstance range = this.mob.m_21051_(Attributes.f_22277_);
        // Falls back to 16 without the attribute, where Minecraft throws.
        return range == null ? 16.0D : range.m_22135_();
    }

    @Override
    public boolean m_8045_() {
        LivingEntity t = this.mob.m_5448_();
        return fair(t) && this.mob.m_20280_(t) <= this.followDistance() * this.followDistance();
    }

    @Override public void m_8041_() { this.mob.m_6710_(null); }
}
