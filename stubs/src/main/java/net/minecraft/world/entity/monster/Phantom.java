// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Phantom extends net.minecraft.world.entity.FlyingMob implements net.minecraft.world.entity.monster.Enemy {
    private int size;

    public Phantom(EntityType<? extends Phantom> type, Level level) { super(type, level); this.f_21364_ = 5; }

    public void m_33108_(int size) { this.size = Math.max(0, Math.min(size, 64)); } // setPhantomSize

    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("Size", this.size); }
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); this.m_33108_(tag.m_128451_("Size")); }
}
