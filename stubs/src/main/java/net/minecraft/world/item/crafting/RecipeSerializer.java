// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item.crafting;

public interface RecipeSerializer<T extends net.minecraft.world.item.crafting.Recipe<?>> {
}
