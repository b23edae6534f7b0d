// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

// A crafting grid owned by a menu; changes tell the menu.
public class TransientCraftingContainer implements CraftingContainer {
    private final NonNullList<ItemStack> items;
    private final int width, height;
    private final AbstractContainerMenu menu;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        this.items = NonNullList.m_122780_(width * height, ItemStack.f_41583_); this.menu = menu; this.width = width; this.height = height;
    }
    @Override public int m_6643_() { return items.size(); }
    @Override public boolean m_7983_() { for (ItemStack s : items) if (!s.m_41619_()) return false; return true; }
    /**
     * A negative index gives empty here; Minecraft checks only the upper bound, so it throws.
     */
    @Override public ItemStack m_8020_(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_; }
    @Override public ItemStack m_8016_(int slot) { ItemStack s = m_8020_(slot); if (slot >= 0 && slot < items.size()) items.set(slot, ItemStack.f_41583_); return s; }
    @Override public ItemStack m_7407_(int slot, int amount) {
        ItemStack s = slot >= 0 && slot < items.size() && !items.get(slot).m_41619_() && amount > 0 ? items.get(slot).m_41620_(amount) : ItemStack.f_41583_;
        if (!s.m_41619_()) menu.m_6199_(this);
        return s;
    }
    @Override public void m_6836_(int slot, ItemStack stack) { items.set(slot, stack); menu.m_6199_(this); }
    @Override public void m_6596_() {}
    @Override public boolean m_6542_(Player player) { return true; }
    @Override public void m_6211_() { for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.f_41583_); }
    @Override public int m_39347_() { return width; }
    @Override public int m_39346_() { return height; }
    @Override public List<ItemStack> m_280657_() { return List.copyOf(items); }
}
