// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

// The one-slot output of a crafting menu.
public class ResultContainer implements Container {
    private final NonNullList<ItemStack> itemStacks = NonNullList.m_122780_(1, ItemStack.f_41583_);
    @Override public int m_6643_() { return 1; }
    @Override public boolean m_7983_() { return itemStacks.get(0).m_41619_(); }
    @Override public ItemStack m_8020_(int slot) { return itemStacks.get(0); }
    @Override public ItemStack m_7407_(int slot, int amount) { ItemStack s = itemStacks.get(0); itemStacks.set(0, ItemStack.f_41583_); return s; }
    @Override public ItemStack m_8016_(int slot) { return m_7407_(slot, 0); }
    @Override public void m_6836_(int slot, ItemStack stack) { itemStacks.set(0, stack); }
    @Override public void m_6596_() {}
    @Override public boolean m_6542_(Player player) { return true; }
    @Override public void m_6211_() { itemStacks.set(0, ItemStack.f_41583_); }
}
