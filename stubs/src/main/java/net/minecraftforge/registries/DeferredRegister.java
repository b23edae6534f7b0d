// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.registries;

import java.util.*;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Entries of one registry for one mod: register(name, supplier) records them; register(bus) makes
 * the mod bus's RegisterEvent for that registry create each (calling its supplier) and put it into the store.
 */
public class DeferredRegister<T> {
    private static final Set<ResourceKey<? extends Registry<?>>> KEYS = Collections.synchronizedSet(new LinkedHashSet<>());

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private final Set<RegistryObject<T>> entriesView = Collections.unmodifiableSet(entries.keySet());
    private boolean seenRegisterEvent, registeredEventBus;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modid) {
        this.registryKey = registryKey;
        this.modid = modid;
        KEYS.add(registryKey);
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> reg, String modid) { return new DeferredRegister<>(reg.getRegistryKey(), modid); }
    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) { return new DeferredRegister<>(key, modid); }
    public static <B> DeferredRegister<B> create(ResourceLocation registryName, String modid) { return new DeferredRegister<>(ResourceKey.m_135788_(registryName), modid); }

    /** The registry keys any DeferredRegister was made for (the start fires RegisterEvent for each). */
    public static Set<ResourceKey<? extends Registry<?>>> knownRegistryKeys() { synchronized (KEYS) { return new LinkedHashSet<>(KEYS); } }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        if (seenRegisterEvent) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        Objects.requireNonNull(name); Objects.requireNonNull(sup);
        ResourceLocation key = new ResourceLocation(modid, name);
        RegistryObject<I> ret = RegistryObject.create(key, registryKey, modid);
        if (entries.putIfAbsent((RegistryObject<T>) ret, sup) != null) throw new IllegalArgumentException("Duplicate registration " + name);
        return ret;
    }

    public void register(IEventBus bus) {
        if (registeredEventBus) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        registeredEventBus = true;
        bus.addListener(net.minecraftforge.eventbus.api.EventPriority.NORMAL, false, RegisterEvent.class, this::addEntries);
    }

    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        seenRegisterEvent = true;
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> e : entries.entrySet()) {
            Supplier<? extends T> sup = e.getValue();
            // Forge also updates each RegistryObject's reference to the new entry right after this
            // register call; this stub only hands the supplier to the event.
            event.register(registryKey, e.getKey().getId(), () -> sup.get());
        }
    }

    public Collection<RegistryObject<T>> getEntries() { return entriesView; }
    public ResourceKey<? extends Registry<T>> getRegistryKey() { return registryKey; }
    public ResourceLocation getRegistryName() { return registryKey.m_135782_(); }
    public String getNamespace() { return modid; }
    public TagKey<T> createTagKey(String path) { return TagKey.m_203882_(registryKey, new ResourceLocation(modid, path)); }
    public TagKey<T> createTagKey(ResourceLocation location) { return TagKey.m_203882_(registryKey, location); }
}
