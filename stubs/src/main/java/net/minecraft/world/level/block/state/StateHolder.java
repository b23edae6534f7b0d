// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.*;
import net.minecraft.world.level.block.state.properties.Property;

// An owner plus one value per property; states are interned by their StateDefinition, so == works.
public abstract class StateHolder<O, S> {
    protected final O f_61112_; // owner
    private final Map<Property<?>, Comparable<?>> values;
    StateDefinition<O, S> definition;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) { this.f_61112_ = owner; this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values)); }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) { // getValue
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + f_61112_);
        return property.m_61709_().cast(v);
    }
    public <T extends Comparable<T>> T getValue(Property<T> property) { return m_61143_(property); }
    public <T extends Comparable<T>, V extends T> S m_61124_(Property<T> property, V value) { // setValue
        Comparable<?> old = values.get(property);
        if (old == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + f_61112_);
        if (!property.m_6908_().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + f_61112_ + ", it is not an allowed value");
        if (old.equals(value)) return self();
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return definition.state(next);
    }
    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) { return m_61124_(property, value); }
    public boolean m_61138_(Property<?> property) { return values.containsKey(property); } // hasProperty
    public boolean hasProperty(Property<?> property) { return m_61138_(property); }
    public Collection<Property<?>> m_61147_() { return values.keySet(); } // getProperties
    public Map<Property<?>, Comparable<?>> m_61148_() { return values; } // getValues

    @SuppressWarnings("unchecked") private S self() { return (S) this; }
    @Override public String toString() {
        if (values.isEmpty()) return String.valueOf(f_61112_);
        StringJoiner j = new StringJoiner(",", f_61112_ + "[", "]");
        values.forEach((p, v) -> j.add(p.m_61708_() + "=" + name(p, v)));
        return j.toString();
    }
    @SuppressWarnings("unchecked") private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) { return p.m_6940_((T) v); }
}
