// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

public class StringTag implements Tag {
    private final String data;
    private StringTag(String data) { this.data = java.util.Objects.requireNonNull(data, "Null string not allowed"); }
    public static StringTag m_129297_(String v) { return new StringTag(v); }
    @Override public byte m_7060_() { return TAG_STRING; }
    @Override public StringTag m_6426_() { return this; }
    @Override public String m_7916_() { return data; }
    @Override public String toString() { return m_129303_(data); }
    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.data.equals(data); }
    @Override public int hashCode() { return data.hashCode(); }

    // Quotes a string for SNBT.
    public static String m_129303_(String s) {
        // Uses ' only when " appears without '; vanilla picks the quote opposite the first it
        // finds.
        char q = s.indexOf('"') >= 0 && s.indexOf('\'') < 0 ? '\'' : '"';
        StringBuilder b = new StringBuilder().append(q);
        for (char c : s.toCharArray()) { if (c == '\\' || c == q) b.append('\\'); b.append(c); }
        return b.append(q).toString();
    }
}
