// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> f_44107_ = m_44119_("crafting"); // CRAFTING

    static <T extends Recipe<?>> RecipeType<T> m_44119_(String id) { // register a vanilla type
        // Prints namespaced here; Minecraft prints vanilla types' bare id.
        return Registry.m_122965_(BuiltInRegistries.f_256990_, new ResourceLocation("minecraft", id), simple(new ResourceLocation("minecraft", id)));
    }
    // Forge: an unregistered type that prints as its id.
    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) {
        String name = id.toString();
        return new RecipeType<>() { @Override public String toString() { return name; } };
    }
}
