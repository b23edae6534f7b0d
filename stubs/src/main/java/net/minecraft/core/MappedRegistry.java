// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core;

import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

// Insertion-ordered id <-> object store. Holder classes named at construction (Items, Blocks, ...)
// are loaded on the first look-up so their vanilla constants are registered, as the game's bootstrap does.
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final String[] holderClasses;
    private volatile boolean booted;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, String... holderClasses) { this.key = key; this.holderClasses = holderClasses; }

    // Runs outside the registry's monitor, so a holder class loading on another thread can still register.
    private void boot() {
        if (booted) return;
        booted = true;
        for (String c : holderClasses) {
            try { Class.forName(c, true, MappedRegistry.class.getClassLoader()); } catch (ClassNotFoundException ignored) { }
        }
    }

    /**
     * No frozen state is kept, so this stub accepts entries at any time, unlike the game's
     * registries, which reject additions once frozen.
     */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        Objects.requireNonNull(id, "id"); Objects.requireNonNull(value, "value");
        Holder.Reference<T> old = byId.get(id);
        if (old != null) {
            // Registering the same object again under its id returns it quietly here, while the
            // game throws on any duplicate key.
            if (old.m_203334_() == value) return value;
            throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.m_135782_());
        }
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.m_135782_());
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.m_135785_(key, id), value);
        byId.put(id, ref); byValue.put(value, ref);
        return value;
    }

    @Override public ResourceKey<? extends Registry<T>> m_123023_() { return key; }
    @Override public ResourceLocation m_7981_(T value) { Holder.Reference<T> r = ref(value); return r == null ? null : r.m_205785_().m_135782_(); }
    @Override public Optional<ResourceKey<T>> m_7854_(T value) { Holder.Reference<T> r = ref(value); return r == null ? Optional.empty() : Optional.of(r.m_205785_()); }
    @Override public T m_7745_(ResourceLocation id) { Holder.Reference<T> r = ref(id); return r == null ? null : r.m_203334_(); }
    @Override public T m_6246_(ResourceKey<T> k) { return k == null ? null : m_7745_(k.m_135782_()); }
    @Override public boolean m_7804_(ResourceLocation id) { return ref(id) != null; }
    @Override public Set<ResourceLocation> m_6566_() { boot(); synchronized (this) { return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet())); } }
    @Override public Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> r : refs()) out.add(new AbstractMap.SimpleImmutableEntry<>(r.m_205785_(), r.m_203334_()));
        return Collections.unmodifiableSet(out);
    }
    private List<Holder.Reference<T>> refs() { boot(); synchronized (this) { return new ArrayList<>(byId.values()); } }
    private Holder.Reference<T> ref(ResourceLocation id) { boot(); synchronized (this) { return id == null ? null : byId.get(id); } }
    private Holder.Reference<T> ref(T value) { boot(); synchronized (this) { return byValue.get(value); } }
    private List<T> values() { return refs().stream().map(Holder.Reference::m_203334_).collect(Collectors.toList()); }
    @Override public Stream<T> stream() { return values().stream(); }
    @Override public Iterator<T> iterator() { return values().iterator(); }
    @Override public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> k) { return Optional.ofNullable(k == null ? null : ref(k.m_135782_())); }
    @Override public Holder<T> m_263177_(T value) { Holder.Reference<T> r = ref(value); return r != null ? r : Holder.m_205709_(value); }
    @Override public Optional<HolderSet.Named<T>> m_203431_(TagKey<T> tag) {
        if (!tag.isBound()) return Optional.empty();
        List<Holder<T>> holders = new ArrayList<>();
        for (ResourceLocation id : tag.ids()) { Holder.Reference<T> r = ref(id); if (r != null) holders.add(r); }
        return Optional.of(new HolderSet.Named<>(tag, holders));
    }
    @Override public String toString() { return "Registry[" + key.m_135782_() + "]"; }
}
