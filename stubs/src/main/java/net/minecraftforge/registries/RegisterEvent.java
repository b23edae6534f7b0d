// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.registries;

import java.util.*;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

/** Fired on the mod bus once per registry; entries registered through it go into the store. */
public class RegisterEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) { this.registryKey = registryKey; }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }
    @SuppressWarnings("unchecked")
    public <T> Registry<T> getVanillaRegistry() { return BuiltInRegistries.registry((ResourceKey<Registry<T>>) (ResourceKey<?>) registryKey); }
    /**
     * Unlike Forge, whose getForgeRegistry gives null for a registry Forge does not wrap, this
     * stub always returns a new ForgeRegistry.
     */
    @SuppressWarnings("unchecked")
    public <T> IForgeRegistry<T> getForgeRegistry() { return new ForgeRegistry<>((ResourceKey<Registry<T>>) (ResourceKey<?>) registryKey, null); }

    /** Registers the supplied value under the name, when this event is for that registry. */
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        if (!registryKey.equals(key)) return;
        Registry.register(this.<T>getVanillaRegistry(), name, valueSupplier.get());
    }
    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (!registryKey.equals(key)) return;
        Registry<T> registry = getVanillaRegistry();
        String namespace = ModLoadingContext.get().getActiveNamespace();
        consumer.accept((name, value) -> Registry.register(registry, name.indexOf(':') < 0 ? new ResourceLocation(namespace, name) : new ResourceLocation(name), value));
    }

    @FunctionalInterface
    public interface RegisterHelper<T> {
        /** A name without namespace takes the active mod's. */
        void register(String name, T value);
        default void register(ResourceLocation name, T value) { register(name.toString(), value); }
        default void register(ResourceKey<T> key, T value) { register(key.m_135782_(), value); }
    }

    /** Vanilla's registry order; the others follow sorted by id. */
    private static final List<String> ORDER = List.of("game_event", "sound_event", "fluid", "mob_effect", "block", "enchantment",
            "entity_type", "item", "potion", "particle_type", "block_entity_type", "painting_variant", "custom_stat", "menu",
            "recipe_type", "recipe_serializer", "attribute", "villager_profession", "worldgen/feature", "creative_mode_tab");

    /** Fires RegisterEvent on the mod buses (each in turn) for every registry the store or a DeferredRegister knows, in Forge's order. */
    public static void postAll(IEventBus... modBuses) {
        Map<ResourceLocation, ResourceKey<? extends Registry<?>>> keys = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        for (ResourceLocation id : BuiltInRegistries.all().keySet()) keys.put(id, ResourceKey.m_135788_(id));
        for (ResourceKey<? extends Registry<?>> k : DeferredRegister.knownRegistryKeys()) keys.put(k.m_135782_(), k);
        List<ResourceKey<? extends Registry<?>>> ordered = new ArrayList<>();
        for (String path : ORDER) {
            ResourceKey<? extends Registry<?>> k = keys.remove(new ResourceLocation("minecraft", path));
            if (k != null) ordered.add(k);
        }
        ordered.addAll(keys.values());
        for (ResourceKey<? extends Registry<?>> k : ordered) for (IEventBus modBus : modBuses) modBus.post(new RegisterEvent(k));
    }
}
