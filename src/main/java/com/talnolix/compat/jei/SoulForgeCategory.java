/*
 * Lays out a soul forge recipe for JEI on a blank 126 by 54 panel: a 3 by 3 input grid, a fuel
 * slot to its left and a result slot to its right, both on the middle row. setRecipe places the
 * slots and fills them from the recipe, while draw paints their frames and an arrow. Both use the
 * same GRID_X, FUEL_Y and RESULT_X offsets, so each slot lines up with its frame. A fuel count
 * below 1 is shown as 1.
 */
package com.talnolix.compat.jei;

import com.talnolix.forge.SoulForgeRecipe;
import com.talnolix.registry.ModBlocks;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public class SoulForgeCategory implements IRecipeCategory<SoulForgeRecipe> {

    public static final RecipeType<SoulForgeRecipe> TYPE =
            RecipeType.create("shadowslave", "soul_forge", SoulForgeRecipe.class);

    /**
     * Offsets are in GUI pixels. Grid x 24 leaves a 6 px gap after the 18 px fuel frame. FUEL_Y =
     * 18 is the middle of the three 18 px rows. The result frame starts at 106 and ends at 124,
     * inside the 126 px width.
     */
    private static final int GRID_X = 24, FUEL_Y = 18, RESULT_X = 106;
    private static final int SLOT = 0xFF8B8B8B, EDGE = 0xFF373737;

    private final IDrawable background;
    private final IDrawable icon;

    public SoulForgeCategory(IGuiHelper gui) {
        this.background = gui.createBlankDrawable(126, 54);
        this.icon = gui.createDrawableItemStack(new ItemStack(ModBlocks.SOUL_FORGE.get()));
    }

    @Override public RecipeType<SoulForgeRecipe> getRecipeType() { return TYPE; }
    @Override public Component getTitle() { return Component.m_237115_("block.shadowslave.soul_forge"); }
    @Override public IDrawable getBackground() { return background; }
    @Override public IDrawable getIcon() { return icon; }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, SoulForgeRecipe recipe, IFocusGroup focuses) {
        // 3×3 grid in row-major order; cells outside the recipe's size stay empty.
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                // For a 2 by 2 recipe, cell (1,1) reads index 1 + 1*2 = 3, and cell (2,0) lies
                // past the width, so it gets Ingredient.f_43901_.
                Ingredient want = x < recipe.width() && y < recipe.height()
                        ? recipe.m_7527_().get(x + y * recipe.width())      // shaped index = x + y*width
                        : Ingredient.f_43901_;
                // The +1 puts the 16 px slot inside the 1 px rim that frame draws at GRID_X +
                // x*18; cell (2,1) lands at (61,19).
                builder.addSlot(RecipeIngredientRole.INPUT, GRID_X + x * 18 + 1, y * 18 + 1)
                        .addIngredients(want);
            }
        }
        // the one fuel slot, with the count shown like any input
        builder.addSlot(RecipeIngredientRole.CATALYST, 1, FUEL_Y + 1)
                .addItemStack(new ItemStack(recipe.fuel(), Math.max(1, recipe.fuelCount())));

        // the result is built with the client level's registry access
        ItemStack result = recipe.m_8043_(Minecraft.m_91087_().f_91073_.m_9598_());
        builder.addSlot(RecipeIngredientRole.OUTPUT, RESULT_X + 1, FUEL_Y + 1).addItemStack(result);
    }

    @Override
    public void draw(SoulForgeRecipe recipe, IRecipeSlotsView slots, GuiGraphics g, double mouseX, double mouseY) {
        // slot frames
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 3; x++) frame(g, GRID_X + x * 18, y * 18);
        frame(g, 0, FUEL_Y);
        frame(g, RESULT_X, FUEL_Y);
        // a plain arrow between the grid and the result
        int ay = FUEL_Y + 8, ax = RESULT_X - 24;
        // With ax = 82 and ay = 26, the shaft covers x 82 to 96 and y 26 to 28. The loop adds four
        // head columns at x 96 to 99, spanning y 23 to 31 down to 26 to 28, so the head narrows to
        // the shaft's height at its tip.
        g.m_280509_(ax, ay, ax + 14, ay + 2, EDGE);
        for (int i = 0; i < 4; i++) {
            g.m_280509_(ax + 14 + i, ay - 3 + i, ax + 15 + i, ay + 5 - i, EDGE);
        }
    }

    /**
     * The 18 px rim is filled first and the 16 px face over it, leaving a 1 px border; reversing
     * the two fills would hide the face under the rim colour.
     */
    private static void frame(GuiGraphics g, int x, int y) {
        g.m_280509_(x, y, x + 18, y + 18, EDGE);             // outer rim
        g.m_280509_(x + 1, y + 1, x + 17, y + 17, SLOT);     // slot face
    }
}
