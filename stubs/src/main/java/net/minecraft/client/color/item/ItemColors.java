// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.color.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Item colour handlers by item. */
public class ItemColors {
    private final Map<Item, ItemColor> colors = new HashMap<>();

    public void m_92689_(ItemColor color, ItemLike... items) { for (ItemLike i : items) colors.put(i.m_5456_(), color); } // register
    /** getColor: the item's handler, or -1 when it has none. */
    public int m_92676_(ItemStack stack, int tintIndex) {
        ItemColor c = colors.get(stack.m_41720_());
        return c == null ? -1 : c.m_92671_(stack, tintIndex);
    }
}
