// Stand-in for JEI: only the members this mod calls.
package mezz.jei.api.gui.builder;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** One slot of a recipe layout: what it shows. */
public interface IRecipeSlotBuilder {
    IRecipeSlotBuilder addIngredients(Ingredient ingredient);
    IRecipeSlotBuilder addItemStack(ItemStack stack);
}
