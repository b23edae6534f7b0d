/*
 * Holds two deferred registers, one for recipe types and one for serializers, and registers the
 * soul_forge path in each. The Soul Forge recipe thus gets a type created from
 * TalnoLix.id("soul_forge") and a serializer built by SoulForgeRecipe.Serializer's constructor.
 * Both registers need attaching to the mod event bus for either entry to exist.
 */
package com.talnolix.registry;

import com.talnolix.TalnoLix;
import com.talnolix.forge.SoulForgeRecipe;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Recipe types and serializers. */
public final class ModRecipes {

    public static final DeferredRegister<RecipeType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.RECIPE_TYPES, "shadowslave");
    /**
     * Serializers sit in their own registry, so sharing the "soul_forge" path with the recipe type
     * causes no clash.
     */
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, "shadowslave");

    public static final RegistryObject<RecipeType<SoulForgeRecipe>> SOUL_FORGE =
            TYPES.register("soul_forge", () -> RecipeType.simple(TalnoLix.id("soul_forge")));

    public static final RegistryObject<RecipeSerializer<SoulForgeRecipe>> SOUL_FORGE_SERIALIZER =
            SERIALIZERS.register("soul_forge", SoulForgeRecipe.Serializer::new);

    private ModRecipes() {
    }
}
