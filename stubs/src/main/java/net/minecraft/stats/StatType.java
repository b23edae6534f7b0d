// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.Registry;

// A kind of statistic over one registry (blocks mined, custom counters, ...).
public class StatType<T> {
    private final Registry<T> registry;
    private final Map<T, Stat<T>> map = new IdentityHashMap<>();
    public StatType(Registry<T> registry) { this.registry = registry; }
    public Registry<T> m_12893_() { return registry; }
    public boolean m_12897_(T value) { return map.containsKey(value); }
    public Stat<T> m_12902_(T value) { return map.computeIfAbsent(value, v -> new Stat<>(this, v)); }
}
