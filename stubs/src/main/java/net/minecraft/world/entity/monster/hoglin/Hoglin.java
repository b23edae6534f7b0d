// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster.hoglin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Hunts players and hits them in melee. */
public class Hoglin extends net.minecraft.world.entity.animal.Animal implements net.minecraft.world.entity.monster.Enemy {
    private boolean immuneToZombification;

    public Hoglin(EntityType<? extends Hoglin> type, Level level) { super(type, level); }

    /**
     * Minecraft's hoglin runs on a brain instead of these player-hunting goals.
     */
    @Override
    protected void m_8099_() {                                  // registerGoals
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0D, false));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public void m_34564_(boolean immune) { this.immuneToZombification = immune; } // setImmuneToZombification

    /**
     * Minecraft also saves the hoglin's overworld time and a can-be-hunted flag here.
     */
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); if (this.immuneToZombification) tag.m_128379_("IsImmuneToZombification", true); }
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); this.immuneToZombification = tag.m_128471_("IsImmuneToZombification"); }
}
