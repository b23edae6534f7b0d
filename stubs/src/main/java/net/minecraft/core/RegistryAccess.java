// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

// Every registry lives in BuiltInRegistries, so an access needs no state: `new RegistryAccess() {}`.
public interface RegistryAccess {
    default <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) { return Optional.of(registryOrThrow(key)); } // registry
    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) { return registryOrThrow(key); } // registryOrThrow
    @SuppressWarnings("unchecked")
    private <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) { return (Registry<E>) BuiltInRegistries.registry((ResourceKey) key); }
}
