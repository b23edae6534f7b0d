// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private final int data;
    public IntTag(int data) { this.data = data; }
    public static IntTag m_128679_(int v) { return new IntTag(v); }
    @Override public Number m_8103_() { return data; }
    @Override public byte m_7060_() { return TAG_INT; }
    @Override public IntTag m_6426_() { return this; }
    @Override protected String suffix() { return ""; }
}
