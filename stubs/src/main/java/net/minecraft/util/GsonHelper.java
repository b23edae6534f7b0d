// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

// JSON getters: the required forms throw JsonSyntaxException when the member is missing or of the wrong kind;
// the forms with a fallback return it when the member is missing.
public class GsonHelper {
    private static String kind(JsonElement e) {
        if (e == null || e.isJsonNull()) return "null";
        if (e.isJsonArray()) return "an array";
        if (e.isJsonObject()) return "an object";
        JsonPrimitive p = e.getAsJsonPrimitive();
        // A string value is reported here in full, with its quotes, unlike Minecraft, which
        // shortens it to ten characters with an ellipsis in the middle.
        return p.isNumber() ? "a number" : p.isBoolean() ? "a boolean" : p.toString();
    }
    private static JsonElement need(JsonObject o, String key, String what) {
        // A null object gives a JsonSyntaxException here, unlike Minecraft, which calls has on it
        // and so throws a NullPointerException.
        if (o == null || !o.has(key)) throw new JsonSyntaxException("Missing " + key + ", expected to find " + what);
        return o.get(key);
    }
    /**
     * A null object counts as missing here, so the getters with a fallback return it, unlike
     * Minecraft, which throws a NullPointerException.
     */
    private static boolean has(JsonObject o, String key) { return o != null && o.has(key); }

    private static String asString(JsonElement e, String key) {
        if (e.isJsonPrimitive()) return e.getAsString();
        throw new JsonSyntaxException("Expected " + key + " to be a string, was " + kind(e));
    }
    private static JsonPrimitive asNumber(JsonElement e, String key, String what) {
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsJsonPrimitive();
        throw new JsonSyntaxException("Expected " + key + " to be " + what + ", was " + kind(e));
    }
    private static boolean asBoolean(JsonElement e, String key) {
        if (e.isJsonPrimitive()) return e.getAsBoolean();
        throw new JsonSyntaxException("Expected " + key + " to be a Boolean, was " + kind(e));
    }
    private static JsonArray asArray(JsonElement e, String key) {
        if (e.isJsonArray()) return e.getAsJsonArray();
        throw new JsonSyntaxException("Expected " + key + " to be a JsonArray, was " + kind(e));
    }

    public static JsonObject m_13918_(JsonElement e, String key) { // convertToJsonObject
        if (e != null && e.isJsonObject()) return e.getAsJsonObject();
        throw new JsonSyntaxException("Expected " + key + " to be a JsonObject, was " + kind(e));
    }
    public static String m_13906_(JsonObject o, String key) { return asString(need(o, key, "a string"), key); } // getAsString
    public static String m_13851_(JsonObject o, String key, String def) { return has(o, key) ? asString(o.get(key), key) : def; }
    public static int m_13927_(JsonObject o, String key) { return asNumber(need(o, key, "a Int"), key, "a Int").getAsInt(); } // getAsInt
    public static int m_13824_(JsonObject o, String key, int def) { return has(o, key) ? asNumber(o.get(key), key, "a Int").getAsInt() : def; }
    public static long m_13828_(JsonObject o, String key, long def) { return has(o, key) ? asNumber(o.get(key), key, "a Long").getAsLong() : def; } // getAsLong
    public static float m_13915_(JsonObject o, String key) { return asNumber(need(o, key, "a Float"), key, "a Float").getAsFloat(); } // getAsFloat
    public static float m_13820_(JsonObject o, String key, float def) { return has(o, key) ? asNumber(o.get(key), key, "a Float").getAsFloat() : def; }
    public static double m_144784_(JsonObject o, String key) { return asNumber(need(o, key, "a Double"), key, "a Double").getAsDouble(); } // getAsDouble
    public static double m_144742_(JsonObject o, String key, double def) { return has(o, key) ? asNumber(o.get(key), key, "a Double").getAsDouble() : def; }
    public static boolean m_13855_(JsonObject o, String key, boolean def) { return has(o, key) ? asBoolean(o.get(key), key) : def; } // getAsBoolean
    public static JsonObject m_13930_(JsonObject o, String key) { return m_13918_(need(o, key, "a JsonObject"), key); } // getAsJsonObject
    public static JsonObject m_13841_(JsonObject o, String key, JsonObject def) { return has(o, key) ? m_13918_(o.get(key), key) : def; }
    public static JsonArray m_13933_(JsonObject o, String key) { return asArray(need(o, key, "a JsonArray"), key); } // getAsJsonArray
    public static JsonArray m_13832_(JsonObject o, String key, JsonArray def) { return has(o, key) ? asArray(o.get(key), key) : def; }
}
