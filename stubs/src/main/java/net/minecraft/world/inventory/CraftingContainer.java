// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public interface CraftingContainer extends Container {
    int m_39347_();               // width
    int m_39346_();               // height
    List<ItemStack> m_280657_();  // items
}
