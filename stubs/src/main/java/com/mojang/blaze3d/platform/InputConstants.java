// Stand-in for Mojang's blaze3d: only the members this mod calls.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InputConstants {
    /** Key codes held down right now (the stand-in has no real keyboard: KeyMapping.press holds them). */
    public static final Set<Integer> HELD = new HashSet<>();
    /** Mouse buttons held down right now (KeyMapping.press holds a mapping's mouse button). */
    public static final Set<Integer> MOUSE_HELD = new HashSet<>();
    public static final Key f_84822_ = Type.KEYSYM.m_84895_(-1); // UNKNOWN

    /**
     * The scan code is ignored, and key code -1 gives the unknown key, unlike Minecraft, which
     * looks up the scan code when the key code is -1.
     */
    public static Key m_84827_(int keyCode, int scanCode) { return Type.KEYSYM.m_84895_(keyCode); } // getKey
    public static Key m_84851_(String name) { // getKey by name
        for (Type t : Type.values()) for (Key k : t.keys.values()) if (k.name.equals(name)) return k;
        for (Type t : Type.values()) for (int c = -1; c <= 348; c++) if (Type.keyName(t, c).equals(name)) return t.m_84895_(c);
        // An unmatched name gives the unknown key here, where Minecraft throws
        // IllegalArgumentException.
        return f_84822_;
    }
    /**
     * Reads HELD and ignores the window handle, where Minecraft asks GLFW.
     */
    public static boolean m_84830_(long window, int keyCode) { return HELD.contains(keyCode); } // isKeyDown

    public static final class Key {
        private final String name; private final Type type; private final int value;
        Key(String name, Type type, int value) { this.name = name; this.type = type; this.value = value; }
        public Type m_84868_() { return type; }   // getType
        public int m_84873_() { return value; }   // getValue
        public String m_84874_() { return name; } // getName
        public net.minecraft.network.chat.Component m_84875_() { return net.minecraft.network.chat.Component.m_237115_(name); } // getDisplayName
        @Override public String toString() { return name; }
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");
        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();
        Type(String prefix) { this.prefix = prefix; }
        /** getOrCreate: one Key object per code. */
        public Key m_84895_(int code) {
            return keys.computeIfAbsent(code, c -> new Key(keyName(this, c), this, c));
        }
        private static String keyName(Type t, int c) {
            if (c == -1) return t.prefix + ".unknown";
            if (t == MOUSE) return t.prefix + (c == 0 ? ".left" : c == 1 ? ".right" : c == 2 ? ".middle" : "." + (c + 1));
            if (t == KEYSYM && c >= 32 && c < 127 && c != 32) return t.prefix + "." + Character.toLowerCase((char) c);
            if (t == KEYSYM && c == 32) return t.prefix + ".space";
            if (t == KEYSYM && c >= 290 && c <= 314) return t.prefix + ".f" + (c - 289);
            if (t == KEYSYM) {
                switch (c) {
                    case 256: return t.prefix + ".escape";
                    case 257: return t.prefix + ".enter";
                    case 258: return t.prefix + ".tab";
                    case 340: return t.prefix + ".left.shift";
                    case 341: return t.prefix + ".left.control";
                    case 342: return t.prefix + ".left.alt";
                    case 344: return t.prefix + ".right.shift";
                    case 345: return t.prefix + ".right.control";
                    case 346: return t.prefix + ".right.alt";
                    default: break;
                }
            }
            return t.prefix + "." + c;
        }
    }
}
