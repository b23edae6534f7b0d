// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends java.lang.Iterable<net.minecraft.core.Holder<T>> {
    int m_203632_(); // size
    boolean m_203333_(Holder<T> holder); // contains

    // The holders named by a tag.
    public class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents;
        public Named(TagKey<T> key, List<Holder<T>> contents) { this.key = key; this.contents = List.copyOf(contents); }
        @Override public int m_203632_() { return contents.size(); }
        public int size() { return m_203632_(); }
        @Override public boolean m_203333_(Holder<T> holder) { return holder.m_203656_(key); }
        @Override public Iterator<Holder<T>> iterator() { return contents.iterator(); }
    }
}
