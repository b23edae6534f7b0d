// Stand-in for JEI: only the members this mod calls.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** Stand-in host for JEI: runs plugins' register steps and keeps everything they register, to be read back. */
public class Registrations implements IRecipeCategoryRegistration, IRecipeRegistration, IRecipeCatalystRegistration, IRecipeTransferRegistration, IJeiHelpers, IGuiHelper {
    public record Catalyst(ItemStack stack, RecipeType<?> type) {}
    public record Transfer(Class<?> containerClass, MenuType<?> menuType, RecipeType<?> recipeType, int recipeSlotStart, int recipeSlotCount, int inventorySlotStart, int inventorySlotCount) {}
    public record Drawable(int width, int height, ItemStack stack) implements IDrawable {
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        /**
         * Drawing does nothing here, unlike JEI's drawables, which render onto the GUI.
         */
        @Override public void draw(GuiGraphics g, int x, int y) {}
    }
    /** A recipe's laid-out slots. */
    public static class Layout implements IRecipeLayoutBuilder {
        public record Slot(RecipeIngredientRole role, int x, int y, List<Object> contents) implements IRecipeSlotBuilder {
            @Override public IRecipeSlotBuilder addIngredients(Ingredient ingredient) { contents.add(ingredient); return this; }
            @Override public IRecipeSlotBuilder addItemStack(ItemStack stack) { contents.add(stack); return this; }
        }
        public final List<Slot> slots = new ArrayList<>();
        @Override public IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y) { Slot s = new Slot(role, x, y, new ArrayList<>()); slots.add(s); return s; }
    }

    public final List<IRecipeCategory<?>> categories = new ArrayList<>();
    public final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    public final List<Catalyst> catalysts = new ArrayList<>();
    public final List<Transfer> transfers = new ArrayList<>();

    /** Runs the plugin's steps in JEI's order. */
    public void run(IModPlugin plugin) {
        // Only these four plugin steps are run, whereas JEI also calls other steps of a plugin,
        // such as GUI handler registration.
        plugin.registerCategories(this);
        plugin.registerRecipes(this);
        plugin.registerRecipeCatalysts(this);
        plugin.registerRecipeTransferHandlers(this);
    }
    /** Lays out one recipe with its category. */
    public static <T> Layout layout(IRecipeCategory<T> category, T recipe) {
        Layout l = new Layout();
        // The focus group passed to setRecipe is null, whereas JEI always hands over a focus
        // group, which is empty when nothing is focused.
        category.setRecipe(l, recipe, null);
        return l;
    }

    @Override public void addRecipeCategories(IRecipeCategory<?>... recipeCategories) { Collections.addAll(categories, recipeCategories); }
    @Override public IJeiHelpers getJeiHelpers() { return this; }
    @Override public IGuiHelper getGuiHelper() { return this; }
    @Override public IDrawable createBlankDrawable(int width, int height) { return new Drawable(width, height, ItemStack.f_41583_); }
    @Override public IDrawable createDrawableItemStack(ItemStack stack) { return new Drawable(16, 16, stack); }
    @Override public <T> void addRecipes(RecipeType<T> recipeType, List<T> list) { recipes.computeIfAbsent(recipeType, t -> new ArrayList<>()).addAll(list); }
    @Override public void addRecipeCatalyst(ItemStack ingredient, RecipeType<?>... recipeTypes) { for (RecipeType<?> t : recipeTypes) catalysts.add(new Catalyst(ingredient, t)); }
    @Override public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(Class<? extends C> containerClass, MenuType<C> menuType, RecipeType<R> recipeType,
                                                                                        int recipeSlotStart, int recipeSlotCount, int inventorySlotStart, int inventorySlotCount) {
        transfers.add(new Transfer(containerClass, menuType, recipeType, recipeSlotStart, recipeSlotCount, inventorySlotStart, inventorySlotCount));
    }
}
