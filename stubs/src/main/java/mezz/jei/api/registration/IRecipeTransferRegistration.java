// Stand-in for JEI: only the members this mod calls.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.RecipeType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public interface IRecipeTransferRegistration {
    <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(Class<? extends C> containerClass, MenuType<C> menuType, RecipeType<R> recipeType,
                                                                       int recipeSlotStart, int recipeSlotCount, int inventorySlotStart, int inventorySlotCount);
}
