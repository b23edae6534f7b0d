// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.registries;

import java.util.*;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** An IForgeRegistry over the store's Registry of the same key: reads and writes go to that one store. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final ResourceLocation defaultKey;

    ForgeRegistry(ResourceKey<Registry<V>> key, ResourceLocation defaultKey) { this.key = key; this.defaultKey = defaultKey; }

    /** The store's registry. */
    public Registry<V> registry() { return BuiltInRegistries.registry(key); }

    @Override public ResourceKey<Registry<V>> getRegistryKey() { return key; }
    @Override public ResourceLocation getRegistryName() { return key.m_135782_(); }

    /**
     * A key without a namespace gets "minecraft" here, as ResourceLocation gives it; Forge's own
     * registry gives such a key the namespace of the mod being loaded.
     */
    @Override public void register(String k, V value) { register(new ResourceLocation(k), value); }
    @Override public void register(ResourceLocation k, V value) { Registry.register(registry(), k, value); }

    @Override public boolean containsKey(ResourceLocation k) { return registry().m_7804_(k); }
    @Override public boolean containsValue(V value) { return registry().m_7981_(value) != null; }
    @Override public boolean isEmpty() { return registry().m_6566_().isEmpty(); }

    @Override public V getValue(ResourceLocation k) {
        V v = registry().m_7745_(k);
        return v == null && defaultKey != null ? registry().m_7745_(defaultKey) : v;
    }
    @Override public ResourceLocation getKey(V value) {
        ResourceLocation id = registry().m_7981_(value);
        return id == null ? defaultKey : id;
    }
    @Override public ResourceLocation getDefaultKey() { return defaultKey; }
    @Override public Optional<ResourceKey<V>> getResourceKey(V value) { return registry().m_7854_(value); }

    @Override public Set<ResourceLocation> getKeys() { return registry().m_6566_(); }
    @Override public Collection<V> getValues() { return Collections.unmodifiableList(registry().stream().toList()); }
    @Override public Set<Map.Entry<ResourceKey<V>, V>> getEntries() { return registry().m_6579_(); }
    @Override public Iterator<V> iterator() { return getValues().iterator(); }

    @Override public Optional<Holder<V>> getHolder(ResourceKey<V> k) { return registry().m_203636_(k).map(h -> h); }
    @Override public Optional<Holder<V>> getHolder(ResourceLocation location) { return getHolder(ResourceKey.m_135785_(key, location)); }
    @Override public Optional<Holder<V>> getHolder(V value) { return registry().m_7854_(value).flatMap(this::getHolder); }

    @Override public String toString() { return "ForgeRegistry[" + key.m_135782_() + "]"; }
}
