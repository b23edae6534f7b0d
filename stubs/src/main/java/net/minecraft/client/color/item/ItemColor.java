// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

public interface ItemColor {
    int m_92671_(ItemStack stack, int tintIndex); // getColor
}
