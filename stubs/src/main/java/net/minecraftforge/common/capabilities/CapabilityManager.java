// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common.capabilities;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One Capability object per type name. */
public class CapabilityManager {
    private static final Map<String, Capability<?>> PROVIDERS = new ConcurrentHashMap<>();

    public static <T> Capability<T> get(CapabilityToken<T> type) { return get(type.getType(), false); }

    @SuppressWarnings("unchecked")
    static <T> Capability<T> get(String realName, boolean registering) {
        Capability<T> cap = (Capability<T>) PROVIDERS.computeIfAbsent(realName.intern(), Capability::new);
        if (registering) cap.register();
        return cap;
    }
}
