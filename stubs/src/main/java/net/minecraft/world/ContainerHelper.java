// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

// Saves and loads a slot list under "Items", each stack with its "Slot" byte.
public class ContainerHelper {
    public static ItemStack m_18969_(java.util.List<ItemStack> items, int slot, int amount) {
        return slot >= 0 && slot < items.size() && !items.get(slot).m_41619_() && amount > 0 ? items.get(slot).m_41620_(amount) : ItemStack.f_41583_;
    }
    public static ItemStack m_18966_(java.util.List<ItemStack> items, int slot) {
        return slot >= 0 && slot < items.size() ? items.set(slot, ItemStack.f_41583_) : ItemStack.f_41583_;
    }
    public static CompoundTag m_18973_(CompoundTag tag, NonNullList<ItemStack> items) { return m_18976_(tag, items, true); }
    public static CompoundTag m_18976_(CompoundTag tag, NonNullList<ItemStack> items, boolean alwaysPut) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            ItemStack s = items.get(i);
            if (!s.m_41619_()) { CompoundTag c = new CompoundTag(); c.m_128344_("Slot", (byte) i); s.m_41739_(c); list.add(c); }
        }
        if (!list.isEmpty() || alwaysPut) tag.m_128365_("Items", list);
        return tag;
    }
    public static void m_18980_(CompoundTag tag, NonNullList<ItemStack> items) {
        ListTag list = tag.m_128437_("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.m_128728_(i);
            int slot = c.m_128445_("Slot") & 255;
            if (slot < items.size()) items.set(slot, ItemStack.m_41712_(c));
        }
    }
}
