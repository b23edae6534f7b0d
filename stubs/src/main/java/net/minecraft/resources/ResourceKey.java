// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.resources;

import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;

// Interned: equal (registry, location) pairs give the same object.
public class ResourceKey<T> {
    private static final ConcurrentHashMap<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private static final ResourceLocation ROOT = new ResourceLocation("minecraft", "root");
    private final ResourceLocation registryName, location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) { this.registryName = registryName; this.location = location; }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> intern(ResourceLocation registry, ResourceLocation location) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registry + " / " + location, k -> new ResourceKey<>(registry, location));
    }
    public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation location) { // create
        return intern(registryKey.location, location);
    }
    public static <T> ResourceKey<Registry<T>> m_135788_(ResourceLocation registryName) { return intern(ROOT, registryName); } // createRegistryKey

    public ResourceLocation m_135782_() { return location; } // location
    public ResourceLocation location() { return m_135782_(); }
    public ResourceLocation m_211136_() { return registryName; } // registry
    public boolean m_135783_(ResourceKey<? extends Registry<?>> registryKey) { return registryName.equals(registryKey.location); } // isFor

    @Override public String toString() { return "ResourceKey[" + registryName + " / " + location + "]"; }
}
