// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.*;
import java.util.function.Predicate;

public class EnumProperty<T extends java.lang.Enum<T> & net.minecraft.util.StringRepresentable> extends Property<T> {
    private final List<T> values;
    protected EnumProperty(String name, Class<T> clazz, Collection<T> values) { super(name, clazz); this.values = List.copyOf(values); }
    public static <T extends Enum<T> & net.minecraft.util.StringRepresentable> EnumProperty<T> m_61587_(String name, Class<T> clazz) { // create
        return m_61594_(name, clazz, v -> true);
    }
    public static <T extends Enum<T> & net.minecraft.util.StringRepresentable> EnumProperty<T> m_61594_(String name, Class<T> clazz, Predicate<T> filter) {
        return new EnumProperty<>(name, clazz, Arrays.stream(clazz.getEnumConstants()).filter(filter).toList());
    }
    @Override public Collection<T> m_6908_() { return values; }
    /**
     * This lower-cases the constant's name instead of asking the value for its serialized name, as
     * Minecraft does.
     */
    @Override public String m_6940_(T v) { return v.name().toLowerCase(Locale.ROOT); }
}
