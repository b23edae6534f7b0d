// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

// Look-up of registered entries by key (Registry.m_255303_ asLookup).
public interface HolderGetter<T> {
    Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> key); // get
    default Holder.Reference<T> m_255043_(ResourceKey<T> key) { return m_254902_(key).orElseThrow(() -> new IllegalStateException("Missing element " + key)); } // getOrThrow
}
