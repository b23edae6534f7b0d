// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.registries;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.world.BiomeModifier;

/** Forge's registries: views over the store (BuiltInRegistries) by the same keys. */
public class ForgeRegistries {
    private static <T> IForgeRegistry<T> view(ResourceKey<Registry<T>> key) { return new ForgeRegistry<>(key, null); }
    private static <T> IForgeRegistry<T> view(ResourceKey<Registry<T>> key, String defaultId) { return new ForgeRegistry<>(key, new ResourceLocation(defaultId)); }

    public static final IForgeRegistry<net.minecraft.world.level.block.Block> BLOCKS = view(Registries.BLOCK, "minecraft:air");
    public static final IForgeRegistry<net.minecraft.world.level.material.Fluid> FLUIDS = view(Registries.FLUID, "minecraft:empty");
    public static final IForgeRegistry<net.minecraft.world.item.Item> ITEMS = view(Registries.ITEM, "minecraft:air");
    public static final IForgeRegistry<net.minecraft.world.effect.MobEffect> MOB_EFFECTS = view(Registries.MOB_EFFECT);
    public static final IForgeRegistry<net.minecraft.sounds.SoundEvent> SOUND_EVENTS = view(Registries.SOUND_EVENT);
    public static final IForgeRegistry<net.minecraft.world.item.enchantment.Enchantment> ENCHANTMENTS = view(Registries.ENCHANTMENT);
    public static final IForgeRegistry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPES = view(Registries.ENTITY_TYPE, "minecraft:pig");
    public static final IForgeRegistry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPES = view(Registries.BLOCK_ENTITY_TYPE);
    public static final IForgeRegistry<net.minecraft.core.particles.ParticleType<?>> PARTICLE_TYPES = view(Registries.PARTICLE_TYPE);
    public static final IForgeRegistry<net.minecraft.world.inventory.MenuType<?>> MENU_TYPES = view(Registries.MENU);
    public static final IForgeRegistry<net.minecraft.world.item.crafting.RecipeType<?>> RECIPE_TYPES = view(Registries.RECIPE_TYPE);
    public static final IForgeRegistry<net.minecraft.world.item.crafting.RecipeSerializer<?>> RECIPE_SERIALIZERS = view(Registries.RECIPE_SERIALIZER);
    public static final IForgeRegistry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTES = view(Registries.ATTRIBUTE);
    public static final IForgeRegistry<net.minecraft.world.entity.npc.VillagerProfession> VILLAGER_PROFESSIONS = view(Registries.VILLAGER_PROFESSION);
    public static final IForgeRegistry<net.minecraft.world.level.levelgen.feature.Feature<?>> FEATURES = view(Registries.FEATURE);

    public static class Keys {
        private static <T> ResourceKey<Registry<T>> forge(String path) { return ResourceKey.m_135788_(new ResourceLocation("forge", path)); }

        public static final ResourceKey<Registry<net.minecraft.world.level.block.Block>> BLOCKS = Registries.BLOCK;
        public static final ResourceKey<Registry<net.minecraft.world.item.Item>> ITEMS = Registries.ITEM;
        public static final ResourceKey<Registry<net.minecraft.world.entity.EntityType<?>>> ENTITY_TYPES = Registries.ENTITY_TYPE;
        public static final ResourceKey<Registry<Codec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS = forge("global_loot_modifier_serializers");
        public static final ResourceKey<Registry<Codec<? extends BiomeModifier>>> BIOME_MODIFIER_SERIALIZERS = forge("biome_modifier_serializers");
    }
}
