// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.*;
import net.minecraft.world.level.block.state.properties.Property;

// The properties of an owner and its interned states (made on first use).
public class StateDefinition<O, S> {
    public interface Factory<O, S> { S create(O owner, Map<Property<?>, Comparable<?>> values); }

    private final O owner;
    private final List<Property<?>> properties;
    private final Factory<O, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();

    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) { this.owner = owner; this.properties = List.copyOf(properties); this.factory = factory; }

    public Collection<Property<?>> m_61092_() { return properties; } // getProperties
    public S m_61090_() { // any: every property at its first value
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties) values.put(p, p.m_6908_().iterator().next());
        return state(values);
    }
    @SuppressWarnings("unchecked")
    synchronized S state(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(new LinkedHashMap<>(values), v -> {
            S s = factory.create(owner, v);
            if (s instanceof StateHolder<?, ?> h) ((StateHolder<O, S>) h).definition = this;
            return s;
        });
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();
        public Builder(O owner) { this.owner = owner; }
        /**
         * Only duplicate names are rejected here. Minecraft also rejects names outside lower-case
         * letters, digits and underscores, and properties with fewer than two values.
         */
        public Builder<O, S> m_61104_(Property<?>... ps) { // add
            for (Property<?> p : ps) {
                if (properties.containsKey(p.m_61708_())) throw new IllegalArgumentException(owner + " has duplicate property " + p);
                properties.put(p.m_61708_(), p);
            }
            return this;
        }
        public StateDefinition<O, S> m_61101_(Factory<O, S> factory) { return new StateDefinition<>(owner, new ArrayList<>(properties.values()), factory); } // create
    }
}
