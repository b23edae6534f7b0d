// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

// A list that refuses null; a fixed-size one (withSize) is cleared back to its default element.
public class NonNullList<E> extends java.util.AbstractList<E> {
    private final List<E> list;
    private final E defaultValue;

    protected NonNullList(List<E> list, E defaultValue) { this.list = list; this.defaultValue = defaultValue; }

    public static <E> NonNullList<E> m_122779_() { return new NonNullList<>(new ArrayList<>(), null); } // create
    public static <E> NonNullList<E> m_122780_(int size, E defaultValue) { // withSize
        Objects.requireNonNull(defaultValue);
        @SuppressWarnings("unchecked") E[] a = (E[]) new Object[size];
        Arrays.fill(a, defaultValue);
        return new NonNullList<>(Arrays.asList(a), defaultValue);
    }

    @SafeVarargs public static <E> NonNullList<E> m_122783_(E defaultValue, E... values) { // of
        for (E e : values) Objects.requireNonNull(e);
        return new NonNullList<>(Arrays.asList(values.clone()), defaultValue);
    }

    @Override public E get(int i) { return list.get(i); }
    @Override public E set(int i, E e) { return list.set(i, Objects.requireNonNull(e)); }
    @Override public void add(int i, E e) { list.add(i, Objects.requireNonNull(e)); }
    @Override public E remove(int i) { return list.remove(i); }
    @Override public int size() { return list.size(); }
    @Override public void clear() { if (defaultValue == null) super.clear(); else Collections.fill(list, defaultValue); }
}
