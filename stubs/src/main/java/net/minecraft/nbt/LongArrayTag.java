// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

/**
 * Plain tag here; vanilla's long array tag is also a list of long tags.
 */
public class LongArrayTag implements Tag {
    private long[] data;
    public LongArrayTag(long[] data) { this.data = data; }
    public LongArrayTag(java.util.List<Long> data) { this.data = new long[data.size()]; for (int i = 0; i < this.data.length; i++) this.data[i] = data.get(i); }
    public long[] m_128851_() { return data; }
    public int size() { return data.length; }
    @Override public byte m_7060_() { return TAG_LONG_ARRAY; }
    @Override public LongArrayTag m_6426_() { return new LongArrayTag(data.clone()); }
    @Override public String m_7916_() {
        StringBuilder b = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]).append("L");
        return b.append(']').toString();
    }
    @Override public String toString() { return m_7916_(); }
    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && java.util.Arrays.equals(t.data, data); }
    @Override public int hashCode() { return java.util.Arrays.hashCode(data); }
}
