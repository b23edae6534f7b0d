// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item.crafting;

public class ShapedRecipe implements net.minecraft.world.item.crafting.CraftingRecipe, net.minecraftforge.common.crafting.IShapedRecipe<net.minecraft.world.inventory.CraftingContainer> {
}
