// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ArmorStand extends net.minecraft.world.entity.LivingEntity {
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }
    @Override public boolean m_6094_() { return false; }                         // isPushable: a stand is not pushed
    @Override protected void m_7324_(net.minecraft.world.entity.Entity other) { } // doPush: nor pushes living entities
}
