// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.*;

public abstract class Property<T extends Comparable<T>> {
    private final String name; private final Class<T> clazz;
    protected Property(String name, Class<T> clazz) { this.name = name; this.clazz = clazz; }
    public String m_61708_() { return name; } // getName
    public Class<T> m_61709_() { return clazz; } // getValueClass
    public abstract Collection<T> m_6908_(); // getPossibleValues
    public abstract String m_6940_(T value); // getName(value)
    public Optional<T> m_6215_(String s) { for (T v : m_6908_()) if (m_6940_(v).equals(s)) return Optional.of(v); return Optional.empty(); }
    @Override public boolean equals(Object o) {
        return o instanceof Property<?> p && name.equals(p.name) && clazz == p.clazz && m_6908_().equals(p.m_6908_());
    }
    @Override public int hashCode() { return 31 * name.hashCode() + clazz.hashCode(); }
    @Override public String toString() { return name; }
}
