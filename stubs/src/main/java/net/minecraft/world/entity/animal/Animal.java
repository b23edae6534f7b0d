// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends net.minecraft.world.entity.AgeableMob {
    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }

    public boolean m_6898_(ItemStack stack) { return stack.m_41720_() == BuiltInRegistries.ITEM.m_7745_(new ResourceLocation("wheat")); } // isFood
    public boolean m_7848_(Animal other) { return false; }      // canMate: love mode is not modelled, so no pair can mate
}
