// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float data;
    public FloatTag(float data) { this.data = data; }
    /**
     * Always new; vanilla reuses a zero tag.
     */
    public static FloatTag m_128566_(float v) { return new FloatTag(v); }
    @Override public Number m_8103_() { return data; }
    @Override public byte m_7060_() { return TAG_FLOAT; }
    @Override public FloatTag m_6426_() { return this; }
    @Override protected String suffix() { return "f"; }
}
