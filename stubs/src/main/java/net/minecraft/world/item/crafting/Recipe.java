// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<C extends Container> {
    boolean m_5818_(C container, Level level);                     // matches
    ItemStack m_5874_(C container, RegistryAccess access);          // assemble
    boolean m_8004_(int width, int height);                         // fits a grid
    ItemStack m_8043_(RegistryAccess access);                       // result
    ResourceLocation m_6423_();                                     // id
    RecipeSerializer<?> m_7707_();
    RecipeType<?> m_6671_();
    default NonNullList<Ingredient> m_7527_() { return NonNullList.m_122779_(); }
    default boolean m_5598_() { return false; }                     // special
    /**
     * Empty in this stub, where Minecraft's default gives a crafting table stack.
     */
    default ItemStack m_8042_() { return ItemStack.f_41583_; }      // toast symbol
    default String m_6076_() { return ""; }                         // group
    // Incomplete: no ingredients, or a non-empty ingredient that matches nothing.
    default boolean m_142505_() {
        NonNullList<Ingredient> list = m_7527_();
        return list.isEmpty() || list.stream().filter(i -> !i.m_43947_()).anyMatch(i -> i.m_43908_().length == 0);
    }
    default NonNullList<ItemStack> m_7457_(C container) {          // remaining items
        NonNullList<ItemStack> out = NonNullList.m_122780_(container.m_6643_(), ItemStack.f_41583_);
        for (int i = 0; i < out.size(); i++) {
            ItemStack in = container.m_8020_(i);
            if (in.hasCraftingRemainingItem()) out.set(i, in.getCraftingRemainingItem());
        }
        return out;
    }
}
