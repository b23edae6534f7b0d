// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common.capabilities;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** Posted when a capability carrier of the generic type is made; mods attach providers to it. */
public class AttachCapabilitiesEvent<T> extends net.minecraftforge.eventbus.api.GenericEvent<T> {
    private final T obj;
    private final Map<ResourceLocation, ICapabilityProvider> caps = new LinkedHashMap<>();

    public AttachCapabilitiesEvent(Class<T> type, T obj) { super(type); this.obj = obj; }
    public T getObject() { return obj; }
    public void addCapability(ResourceLocation key, ICapabilityProvider cap) {
        if (caps.containsKey(key)) throw new IllegalStateException("Duplicate Capability Key: " + key + " " + cap);
        caps.put(key, cap);
    }
    public Map<ResourceLocation, ICapabilityProvider> getCapabilities() { return Collections.unmodifiableMap(caps); }
}
