// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class WitherBoss extends net.minecraft.world.entity.monster.Monster implements net.minecraft.world.entity.monster.RangedAttackMob {
    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) { super(type, level); }

    @Override public void m_6504_(LivingEntity target, float power) {} // the stand-in has no wither skull entity
}
