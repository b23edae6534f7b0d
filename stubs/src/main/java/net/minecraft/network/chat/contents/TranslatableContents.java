// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private static final Object[] NO_ARGS = new Object[0];
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key; this.fallback = fallback; this.args = args == null ? NO_ARGS : args;
    }

    public String m_237508_() { return key; }                                             // getKey
    public String getKey() { return m_237508_(); }
    public String m_264577_() { return fallback; }                                        // getFallback
    public Object[] m_237523_() { return args; }                                          // getArgs
    public Object[] getArgs() { return m_237523_(); }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args);
    }
    @Override public int hashCode() { return 31 * Objects.hash(key, fallback) + Arrays.hashCode(args); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
