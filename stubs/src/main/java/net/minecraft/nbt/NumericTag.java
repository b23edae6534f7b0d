// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number m_8103_();
    public long m_7046_() { return m_8103_().longValue(); }
    public int m_7047_() { return m_8103_().intValue(); }
    public short m_7053_() { return m_8103_().shortValue(); }
    public byte m_7063_() { return m_8103_().byteValue(); }
    public double m_7061_() { return m_8103_().doubleValue(); }
    public float m_7057_() { return m_8103_().floatValue(); }
    protected abstract String suffix();
    @Override public String m_7916_() { return m_8103_() + suffix(); }
    @Override public String toString() { return m_7916_(); }
    /**
     * Boxed equals: NaN matches NaN, -0.0 differs from 0.0; vanilla compares primitives.
     */
    @Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((NumericTag) o).m_8103_().equals(m_8103_()); }
    @Override public int hashCode() { return m_8103_().hashCode(); }
}
