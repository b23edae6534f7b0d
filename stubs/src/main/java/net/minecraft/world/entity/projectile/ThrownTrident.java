// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ThrownTrident extends net.minecraft.world.entity.projectile.AbstractArrow {
    /**
     * Starts empty in this stub, while Minecraft's trident starts out holding a new trident item
     * stack.
     */
    private ItemStack tridentItem = ItemStack.f_41583_;

    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) { super(type, level); }
    public ThrownTrident(Level level, LivingEntity shooter, ItemStack stack) { super(EntityType.f_20487_, shooter, level); this.tridentItem = stack.m_41777_(); }
}
