// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.item.crafting.Ingredient;

public interface Tier {
    int m_6609_();          // uses
    float m_6624_();        // speed
    float m_6631_();        // attack damage bonus
    int m_6604_();          // level
    int m_6601_();          // enchantment value
    Ingredient m_6282_();   // repair ingredient
    default int getLevel() { return m_6604_(); }
    default int getUses() { return m_6609_(); }
    default float getSpeed() { return m_6624_(); }
    default float getAttackDamageBonus() { return m_6631_(); }
    default int getEnchantmentValue() { return m_6601_(); }
    default Ingredient getRepairIngredient() { return m_6282_(); }
}
