// Stand-in for JEI: only the members this mod calls.
package mezz.jei.api.recipe.category;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** How JEI shows one recipe type: title, icon, background and the slots of a recipe. */
public interface IRecipeCategory<T> {
    RecipeType<T> getRecipeType();
    Component getTitle();
    IDrawable getIcon();
    default IDrawable getBackground() { return null; }
    void setRecipe(IRecipeLayoutBuilder builder, T recipe, IFocusGroup focuses);
    default void draw(T recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics guiGraphics, double mouseX, double mouseY) {}
}
