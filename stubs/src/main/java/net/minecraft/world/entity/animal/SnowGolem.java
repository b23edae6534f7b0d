// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class SnowGolem extends net.minecraft.world.entity.animal.AbstractGolem implements net.minecraft.world.entity.monster.RangedAttackMob {
    private boolean pumpkin = true;

    public SnowGolem(EntityType<? extends SnowGolem> type, Level level) { super(type, level); }

    public void m_29936_(boolean pumpkin) { this.pumpkin = pumpkin; }           // setPumpkin
    /**
     * The game's snow golem throws a snowball at the target here, so ranged attacks from this stub
     * never land.
     */
    @Override public void m_6504_(LivingEntity target, float power) {}          // the stand-in has no snowball entity

    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128379_("Pumpkin", this.pumpkin); }
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); if (tag.m_128441_("Pumpkin")) this.pumpkin = tag.m_128471_("Pumpkin"); }
}
