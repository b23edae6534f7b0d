// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

// Id <-> object store; MappedRegistry is the one implementation (see BuiltInRegistries).
public interface Registry<T> extends java.lang.Iterable<T> {
    ResourceKey<? extends Registry<T>> m_123023_(); // key
    ResourceLocation m_7981_(T value); // getKey
    default ResourceLocation getKey(T value) { return m_7981_(value); }
    Optional<ResourceKey<T>> m_7854_(T value); // getResourceKey
    T m_7745_(ResourceLocation id); // get
    T m_6246_(ResourceKey<T> key); // get
    default Optional<T> m_6612_(ResourceLocation id) { return Optional.ofNullable(m_7745_(id)); } // getOptional
    boolean m_7804_(ResourceLocation id); // containsKey
    Set<ResourceLocation> m_6566_(); // keySet
    Set<Map.Entry<ResourceKey<T>, T>> m_6579_(); // entrySet
    Stream<T> stream();
    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key); // getHolder
    Holder<T> m_263177_(T value); // wrapAsHolder
    default HolderGetter<T> m_255303_() { return this::m_203636_; } // asLookup
    Optional<HolderSet.Named<T>> m_203431_(TagKey<T> tag); // getTag
    default Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) { return m_203431_(tag); }

    // The registration entry point: vanilla constants and Forge's DeferredRegister add entries here.
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) { return ((MappedRegistry<V>) registry).register(id, value); }
    static <V, T extends V> T register(Registry<V> registry, String id, T value) { return register(registry, new ResourceLocation(id), value); }
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) { return register(registry, key.m_135782_(), value); }
    static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) { return register(registry, id, value); }
    static <V, T extends V> T m_122961_(Registry<V> registry, String id, T value) { return register(registry, id, value); }
    static <V, T extends V> T m_194579_(Registry<V> registry, ResourceKey<V> key, T value) { return register(registry, key, value); }
}
