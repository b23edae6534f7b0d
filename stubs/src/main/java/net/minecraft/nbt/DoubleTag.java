// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double data;
    public DoubleTag(double data) { this.data = data; }
    /**
     * Always new; vanilla reuses one shared zero tag.
     */
    public static DoubleTag m_128500_(double v) { return new DoubleTag(v); }
    @Override public Number m_8103_() { return data; }
    @Override public byte m_7060_() { return TAG_DOUBLE; }
    @Override public DoubleTag m_6426_() { return this; }
    @Override protected String suffix() { return "d"; }
}
