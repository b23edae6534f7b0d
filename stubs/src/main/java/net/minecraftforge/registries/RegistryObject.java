// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A reference by id to an entry of the store; present once the entry is registered. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<? extends Registry<?>> registryKey;
    private T value;

    private RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<?>> registryKey) { this.name = name; this.registryKey = registryKey; }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, IForgeRegistry<T> registry) { return new RegistryObject<>(name, registry.getRegistryKey()); }
    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, ResourceKey<? extends Registry<T>> registryKey, String modid) { return new RegistryObject<>(name, registryKey); }
    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, ResourceLocation registryName, String modid) {
        return new RegistryObject<>(name, ResourceKey.m_135788_(registryName));
    }

    @SuppressWarnings("unchecked")
    private T lookup() {
        // The entry is looked up on first use and cached once found, and a miss is looked up again
        // on every call; Forge's RegistryObject instead has its value filled in by the registry
        // after registration.
        if (value == null) value = (T) BuiltInRegistries.registry((ResourceKey<Registry<Object>>) (ResourceKey<?>) registryKey).m_7745_(name);
        return value;
    }

    /** The entry; throws when it is not registered (yet). */
    @Override public T get() { return Objects.requireNonNull(lookup(), () -> "Registry Object not present: " + name); }
    public ResourceLocation getId() { return name; }
    @SuppressWarnings("unchecked")
    public ResourceKey<T> getKey() { return ResourceKey.m_135785_((ResourceKey<? extends Registry<T>>) registryKey, name); }
    public boolean isPresent() { return lookup() != null; }
    public void ifPresent(Consumer<? super T> consumer) { if (isPresent()) consumer.accept(value); }
    public Optional<T> filter(java.util.function.Predicate<? super T> predicate) { return isPresent() && predicate.test(value) ? Optional.of(value) : Optional.empty(); }
    public <U> Optional<U> map(java.util.function.Function<? super T, ? extends U> mapper) { return isPresent() ? Optional.ofNullable(mapper.apply(value)) : Optional.empty(); }
    public T orElse(T other) { return isPresent() ? value : other; }
    public T orElseGet(Supplier<? extends T> other) { return isPresent() ? value : other.get(); }
    public Optional<T> asOptional() { return Optional.ofNullable(lookup()); }
    @SuppressWarnings("unchecked")
    public Optional<Holder<T>> getHolder() {
        return BuiltInRegistries.registry((ResourceKey<Registry<T>>) (ResourceKey<?>) registryKey).m_203636_(getKey()).map(h -> h);
    }

    @Override public boolean equals(Object o) { return o instanceof RegistryObject<?> r && r.name.equals(name) && r.registryKey == registryKey; }
    @Override public int hashCode() { return name.hashCode(); }
    @Override public String toString() { return "RegistryObject[" + registryKey.m_135782_() + " / " + name + "]"; }
}
