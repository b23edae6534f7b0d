// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public interface RecipeSerializer<T extends Recipe<?>> {
    RecipeSerializer<ShapedRecipe> f_44076_ = m_44098_("crafting_shaped", new ShapedRecipe.Serializer());
    RecipeSerializer<ShapelessRecipe> f_44077_ = m_44098_("crafting_shapeless", new ShapelessRecipe.Serializer());

    T m_6729_(ResourceLocation id, JsonObject json);         // from json
    T m_8005_(ResourceLocation id, FriendlyByteBuf buf);      // from network
    void m_6178_(FriendlyByteBuf buf, T recipe);              // to network

    static <S extends RecipeSerializer<T>, T extends Recipe<?>> S m_44098_(String id, S serializer) {
        return Registry.m_122965_(BuiltInRegistries.f_256769_, new ResourceLocation("minecraft", id), serializer);
    }
}
