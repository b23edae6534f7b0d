// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_(); // value
    default T value() { return m_203334_(); }
    default T get() { return m_203334_(); }
    Optional<ResourceKey<T>> m_203543_(); // unwrapKey
    default boolean m_203373_(ResourceLocation id) { return m_203543_().map(k -> k.m_135782_().equals(id)).orElse(false); } // is(ResourceLocation)
    default boolean m_203565_(ResourceKey<T> key) { return m_203543_().map(k -> k == key).orElse(false); } // is(ResourceKey)
    default boolean m_203656_(TagKey<T> tag) { // is(TagKey)
        // A holder without a key, such as Direct, asks the tag about its value in this stub, while
        // in the game a direct holder never belongs to any tag.
        return m_203543_().map(k -> tag.containsId(k.m_135782_())).orElseGet(() -> tag.contains(m_203334_()));
    }
    static <T> Holder<T> m_205709_(T value) { return new Direct<>(value); } // direct

    record Direct<T>(T value) implements Holder<T> {
        @Override public T m_203334_() { return value; }
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.empty(); }
    }

    // A registered entry: its key and value.
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }
        public ResourceKey<T> m_205785_() { return key; } // key
        @Override public T m_203334_() { return value; }
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
