// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;
    protected Stat(StatType<T> type, T value) { this.type = type; this.value = value; }
    public StatType<T> m_12859_() { return type; }
    public T m_12867_() { return value; }
    @Override public String toString() { return "Stat{type=" + type + ", value=" + value + "}"; }
}
