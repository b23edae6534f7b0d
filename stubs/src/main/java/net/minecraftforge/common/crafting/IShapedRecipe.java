// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common.crafting;

/**
 * This stub declares no members, while Forge's IShapedRecipe requires getRecipeWidth and
 * getRecipeHeight.
 */
public interface IShapedRecipe<T extends net.minecraft.world.Container> extends net.minecraft.world.item.crafting.Recipe<T> {
}
