// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

// The world's rules, each kept at its default until set.
public class GameRules {
    public static final Key<BooleanValue> f_46132_ = new Key<>("mobGriefing", true); // RULE_MOBGRIEFING

    private final Map<Key<?>, Value> rules = new HashMap<>();

    public <T extends Value> T m_46170_(Key<T> key) { // getRule
        @SuppressWarnings("unchecked") T v = (T) rules.computeIfAbsent(key, k -> new BooleanValue(k.defaultValue));
        return v;
    }
    public boolean m_46207_(Key<BooleanValue> key) { return m_46170_(key).m_46223_(); } // getBoolean

    public static abstract class Value { }

    public static final class Key<T extends Value> {
        private final String id;
        private final boolean defaultValue;
        private Key(String id, boolean defaultValue) { this.id = id; this.defaultValue = defaultValue; }
        @Override public String toString() { return id; }
    }

    public static class BooleanValue extends Value {
        private boolean value;
        BooleanValue(boolean value) { this.value = value; }
        public boolean m_46223_() { return value; } // get
    }
}
