// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Hunts players; it fights in melee, as a blaze does up close (the stand-in's small fireballs don't fly). */
public class Blaze extends net.minecraft.world.entity.monster.Monster {
    public Blaze(EntityType<? extends Blaze> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8099_() {                                  // registerGoals
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0D, false));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this).m_26044_());
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }
}
