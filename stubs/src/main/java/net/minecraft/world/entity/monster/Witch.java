// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Witch extends net.minecraft.world.entity.raid.Raider implements net.minecraft.world.entity.monster.RangedAttackMob {
    public Witch(EntityType<? extends Witch> type, Level level) { super(type, level); }

    @Override public void m_6504_(LivingEntity target, float power) {} // the stand-in has no thrown potion entity
}
