// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Forge's view of one registry of the store (BuiltInRegistries). */
public interface IForgeRegistry<V> extends Iterable<V> {
    ResourceKey<Registry<V>> getRegistryKey();
    ResourceLocation getRegistryName();

    void register(String key, V value);
    void register(ResourceLocation key, V value);

    boolean containsKey(ResourceLocation key);
    boolean containsValue(V value);
    boolean isEmpty();

    /** The value of the id; for a registry with a default entry (air, pig, ...), that entry when the id is absent. */
    V getValue(ResourceLocation key);
    /** The id of the value; for a registry with a default entry, the default id when the value is absent. */
    ResourceLocation getKey(V value);
    ResourceLocation getDefaultKey();
    Optional<ResourceKey<V>> getResourceKey(V value);

    Set<ResourceLocation> getKeys();
    Collection<V> getValues();
    Set<Map.Entry<ResourceKey<V>, V>> getEntries();

    Optional<Holder<V>> getHolder(ResourceKey<V> key);
    Optional<Holder<V>> getHolder(ResourceLocation location);
    Optional<Holder<V>> getHolder(V value);
}
