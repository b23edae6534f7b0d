// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

/**
 * Plain tag here; vanilla's int array tag is also a list of int tags.
 */
public class IntArrayTag implements Tag {
    private int[] data;
    public IntArrayTag(int[] data) { this.data = data; }
    public IntArrayTag(java.util.List<Integer> data) { this.data = new int[data.size()]; for (int i = 0; i < this.data.length; i++) this.data[i] = data.get(i); }
    public int[] m_128648_() { return data; }
    public int size() { return data.length; }
    @Override public byte m_7060_() { return TAG_INT_ARRAY; }
    @Override public IntArrayTag m_6426_() { return new IntArrayTag(data.clone()); }
    @Override public String m_7916_() {
        StringBuilder b = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]).append("");
        return b.append(']').toString();
    }
    @Override public String toString() { return m_7916_(); }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && java.util.Arrays.equals(t.data, data); }
    @Override public int hashCode() { return java.util.Arrays.hashCode(data); }
}
