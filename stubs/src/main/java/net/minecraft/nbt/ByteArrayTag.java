// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

/**
 * Minecraft's ByteArrayTag is a list of ByteTag, but this stub only implements Tag, so it offers
 * no list operations beyond size.
 */
public class ByteArrayTag implements Tag {
    private byte[] data;
    public ByteArrayTag(byte[] data) { this.data = data; }
    public ByteArrayTag(java.util.List<Byte> data) { this.data = new byte[data.size()]; for (int i = 0; i < this.data.length; i++) this.data[i] = data.get(i); }
    public byte[] m_128227_() { return data; }
    public int size() { return data.length; }
    @Override public byte m_7060_() { return TAG_BYTE_ARRAY; }
    @Override public ByteArrayTag m_6426_() { return new ByteArrayTag(data.clone()); }
    @Override public String m_7916_() {
        StringBuilder b = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]).append("B");
        return b.append(']').toString();
    }
    @Override public String toString() { return m_7916_(); }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && java.util.Arrays.equals(t.data, data); }
    @Override public int hashCode() { return java.util.Arrays.hashCode(data); }
}
