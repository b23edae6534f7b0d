// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends net.minecraft.world.item.crafting.Recipe<net.minecraft.world.inventory.CraftingContainer> {
}
