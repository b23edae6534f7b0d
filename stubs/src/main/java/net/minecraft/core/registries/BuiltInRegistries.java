// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

// The one registry store: one Registry<T> per kind. Register with Registry.register(BuiltInRegistries.X, id, value).
public class BuiltInRegistries {
    private static final Map<ResourceLocation, Registry<?>> ALL = new LinkedHashMap<>();

    // The store of a kind, made empty on first request (mod-made and data-driven kinds too).
    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        // Any key gets a store here, created empty on first request, even for a data-driven kind
        // such as damage types that Minecraft keeps outside BuiltInRegistries.
        return (Registry<T>) ALL.computeIfAbsent(key.m_135782_(), k -> new MappedRegistry<>(key));
    }
    // Registries whose vanilla constants live in holder classes: those load on the first look-up.
    private static synchronized <T> Registry<T> make(ResourceKey<? extends Registry<T>> key, String... holders) {
        Registry<T> r = new MappedRegistry<>(key, holders);
        ALL.put(key.m_135782_(), r);
        return r;
    }
    public static synchronized Map<ResourceLocation, Registry<?>> all() { return new LinkedHashMap<>(ALL); }

    public static final Registry<net.minecraft.world.item.Item> ITEM = make(Registries.ITEM, "net.minecraft.world.item.Items");
    public static final Registry<net.minecraft.world.item.Item> f_257033_ = ITEM;
    public static final Registry<net.minecraft.world.level.block.Block> BLOCK = make(Registries.BLOCK, "net.minecraft.world.level.block.Blocks");
    public static final Registry<net.minecraft.world.level.block.Block> f_256975_ = BLOCK;
    public static final Registry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = make(Registries.ENTITY_TYPE, "net.minecraft.world.entity.EntityType");
    public static final Registry<net.minecraft.world.entity.EntityType<?>> f_256780_ = ENTITY_TYPE;
    /**
     * Minecraft's BuiltInRegistries has no biome registry, since biomes are data-driven and
     * reached through a RegistryAccess; here they are a built-in store.
     */
    public static final Registry<net.minecraft.world.level.biome.Biome> BIOME = make(Registries.BIOME, "net.minecraft.world.level.biome.Biome");
    public static final Registry<net.minecraft.world.effect.MobEffect> MOB_EFFECT = make(Registries.MOB_EFFECT, "net.minecraft.world.effect.MobEffects");
    public static final Registry<net.minecraft.world.effect.MobEffect> f_256974_ = MOB_EFFECT;
    public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = make(Registries.SOUND_EVENT, "net.minecraft.sounds.SoundEvents");
    public static final Registry<net.minecraft.sounds.SoundEvent> f_256894_ = SOUND_EVENT;
    public static final Registry<net.minecraft.core.particles.ParticleType<?>> PARTICLE_TYPE = make(Registries.PARTICLE_TYPE, "net.minecraft.core.particles.ParticleTypes");
    public static final Registry<net.minecraft.core.particles.ParticleType<?>> f_257034_ = PARTICLE_TYPE;
    public static final Registry<net.minecraft.world.item.enchantment.Enchantment> ENCHANTMENT = make(Registries.ENCHANTMENT, "net.minecraft.world.item.enchantment.Enchantments");
    public static final Registry<net.minecraft.world.item.enchantment.Enchantment> f_256876_ = ENCHANTMENT;
    public static final Registry<net.minecraft.world.item.alchemy.Potion> POTION = make(Registries.POTION, "net.minecraft.world.item.alchemy.Potions");
    public static final Registry<net.minecraft.world.item.alchemy.Potion> f_256980_ = POTION;
    public static final Registry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTE = make(Registries.ATTRIBUTE, "net.minecraft.world.entity.ai.attributes.Attributes", "net.minecraftforge.common.ForgeMod");
    public static final Registry<net.minecraft.world.entity.ai.attributes.Attribute> f_256951_ = ATTRIBUTE;
    public static final Registry<net.minecraft.world.inventory.MenuType<?>> MENU = make(Registries.MENU, "net.minecraft.world.inventory.MenuType");
    public static final Registry<net.minecraft.world.inventory.MenuType<?>> f_256818_ = MENU;
    public static final Registry<net.minecraft.world.item.crafting.RecipeType<?>> RECIPE_TYPE = make(Registries.RECIPE_TYPE, "net.minecraft.world.item.crafting.RecipeType");
    public static final Registry<net.minecraft.world.item.crafting.RecipeType<?>> f_256990_ = RECIPE_TYPE;
    public static final Registry<net.minecraft.world.item.crafting.RecipeSerializer<?>> RECIPE_SERIALIZER = make(Registries.RECIPE_SERIALIZER, "net.minecraft.world.item.crafting.RecipeSerializer");
    public static final Registry<net.minecraft.world.item.crafting.RecipeSerializer<?>> f_256769_ = RECIPE_SERIALIZER;
    public static final Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPE = make(Registries.BLOCK_ENTITY_TYPE, "net.minecraft.world.level.block.entity.BlockEntityType");
    public static final Registry<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TAB = make(Registries.CREATIVE_MODE_TAB, "net.minecraft.world.item.CreativeModeTabs");
    public static final Registry<net.minecraft.world.level.levelgen.feature.Feature<?>> FEATURE = make(Registries.FEATURE, "net.minecraft.world.level.levelgen.feature.Feature");
    public static final Registry<net.minecraft.world.entity.npc.VillagerProfession> VILLAGER_PROFESSION = make(Registries.VILLAGER_PROFESSION, "net.minecraft.world.entity.npc.VillagerProfession");
    public static final Registry<net.minecraft.world.level.gameevent.GameEvent> GAME_EVENT = make(Registries.GAME_EVENT, "net.minecraft.world.level.gameevent.GameEvent");
    public static final Registry<net.minecraft.world.level.material.Fluid> FLUID = make(Registries.FLUID, "net.minecraft.world.level.material.Fluids");
    public static final Registry<net.minecraft.stats.StatType<?>> STAT_TYPE = make(Registries.STAT_TYPE, "net.minecraft.stats.Stats");
    public static final Registry<net.minecraft.stats.StatType<?>> f_256899_ = STAT_TYPE;
    public static final Registry<ResourceLocation> CUSTOM_STAT = make(Registries.CUSTOM_STAT, "net.minecraft.stats.Stats");
    public static final Registry<ResourceLocation> f_256771_ = CUSTOM_STAT;
}
