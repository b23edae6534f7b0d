// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

import java.util.*;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), TAG_END); }
    ListTag(List<Tag> list, byte type) { this.list = list; this.type = type; }

    @Override public byte m_7060_() { return TAG_LIST; }
    public int m_7264_() { return type; } // element type
    @Override public ListTag m_6426_() {
        List<Tag> l = new ArrayList<>();
        for (Tag t : list) l.add(t.m_6426_());
        return new ListTag(l, type);
    }
    public ListTag copy() { return m_6426_(); }

    @Override public int size() { return list.size(); }
    @Override public Tag get(int i) { return list.get(i); }
    @Override public Tag set(int i, Tag t) { check(t); return list.set(i, t); }
    @Override public void add(int i, Tag t) { check(t); list.add(i, t); }
    @Override public Tag remove(int i) { Tag t = list.remove(i); if (list.isEmpty()) type = TAG_END; return t; }
    @Override public void clear() { list.clear(); type = TAG_END; }
    private void check(Tag t) {
        if (t.m_7060_() == TAG_END) throw new UnsupportedOperationException("Trying to add an end tag to a list");
        if (type == TAG_END || list.isEmpty()) type = t.m_7060_();
        else if (type != t.m_7060_()) throw new UnsupportedOperationException("Trying to add tag of type " + t.m_7060_() + " to list of " + type);
    }

    // typed getters by index: out of range or wrong type gives the default
    private Tag at(int i) { return i >= 0 && i < list.size() ? list.get(i) : null; }
    public CompoundTag m_128728_(int i) { return at(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag m_128744_(int i) { return at(i) instanceof ListTag l ? l : new ListTag(); }
    public String m_128778_(int i) { Tag t = at(i); return t == null ? "" : t instanceof StringTag ? t.m_7916_() : t.toString(); }
    public int m_128763_(int i) { return at(i) instanceof IntTag n ? n.m_7047_() : 0; }
    public int[] m_128767_(int i) { return at(i) instanceof IntArrayTag a ? a.m_128648_() : new int[0]; }
    public double m_128772_(int i) { return at(i) instanceof DoubleTag n ? n.m_7061_() : 0d; }
    public float m_128775_(int i) { return at(i) instanceof FloatTag n ? n.m_7057_() : 0f; }

    @Override public String m_7916_() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) b.append(i == 0 ? "" : ",").append(list.get(i));
        return b.append(']').toString();
    }
    @Override public String toString() { return m_7916_(); }
    @Override public boolean equals(Object o) { return this == o || (o instanceof ListTag l && list.equals(l.list)); }
    @Override public int hashCode() { return list.hashCode(); }
}
