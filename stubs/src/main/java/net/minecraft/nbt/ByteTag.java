// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private final byte data;
    public ByteTag(byte data) { this.data = data; }
    /**
     * Both factories make a new tag on each call, where Minecraft hands out one cached instance
     * per value.
     */
    public static ByteTag m_128266_(byte v) { return new ByteTag(v); }
    public static ByteTag m_128273_(boolean v) { return new ByteTag((byte) (v ? 1 : 0)); }
    @Override public Number m_8103_() { return data; }
    @Override public byte m_7060_() { return TAG_BYTE; }
    @Override public ByteTag m_6426_() { return this; }
    @Override protected String suffix() { return "b"; }
}
