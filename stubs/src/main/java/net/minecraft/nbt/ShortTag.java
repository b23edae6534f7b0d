// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    private final short data;
    public ShortTag(short data) { this.data = data; }
    /**
     * Always new; vanilla caches small values.
     */
    public static ShortTag m_129258_(short v) { return new ShortTag(v); }
    @Override public Number m_8103_() { return data; }
    @Override public byte m_7060_() { return TAG_SHORT; }
    @Override public ShortTag m_6426_() { return this; }
    @Override protected String suffix() { return "s"; }
}
