// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private final long data;
    public LongTag(long data) { this.data = data; }
    /**
     * Always new; vanilla caches small values.
     */
    public static LongTag m_128882_(long v) { return new LongTag(v); }
    @Override public Number m_8103_() { return data; }
    @Override public byte m_7060_() { return TAG_LONG; }
    @Override public LongTag m_6426_() { return this; }
    @Override protected String suffix() { return "L"; }
}
