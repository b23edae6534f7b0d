// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.level.Level;

/** Neutral: it fights back in melee against what hurts it. */
public class PolarBear extends net.minecraft.world.entity.animal.Animal {
    public PolarBear(EntityType<? extends PolarBear> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8099_() {                                  // registerGoals: it fights only what hurts it
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0D, false));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
    }
}
