/*
 * Turns one cast's JSON into an FxEntry: the clip name, swing flag, shake amount and a list of
 * emitters, each built with a default for every field left out. Colours may be hex strings or
 * "$name" references resolved against the Aspect's palette, which must already be parsed.
 */
package com.talnolix.client.fx;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.util.GsonHelper;

/** One cast's visual spec: the clip to play, the particle effects riding along. */
public record FxEntry(String anim, boolean swing, float shake, List<Emitter> fx) {

  public record Emitter(String shape, String from, String to, String p, int[] c, int n, float r, float h,
      float len, float v, int delay, int ticks, int every, float size, int life, float g, float spin,
      boolean aura, boolean follow, float w) {}

  /** palette is Aspect-local name → rgb int; parsers must have read it before entries. */
  public static FxEntry parse(JsonObject json, Map<String, Integer> palette) {
    List<Emitter> emitters = new ArrayList<>();
    if (json.has("fx")) {
      // A missing "fx" array leaves the entry with an empty emitter list.
      for (JsonElement e : json.getAsJsonArray("fx")) emitters.add(emitter(e.getAsJsonObject(), palette));
    }
    return new FxEntry(
        GsonHelper.m_13851_(json, "anim", ""),
        GsonHelper.m_13855_(json, "swing", false),
        GsonHelper.m_13820_(json, "shake", 0f),
        emitters);
  }

  private static Emitter emitter(JsonObject o, Map<String, Integer> palette) {
    String shape = GsonHelper.m_13851_(o, "shape", "burst");
    String from = GsonHelper.m_13851_(o, "from", "self");
    // Shape and aura are read first because the defaults of w and follow depend on them.
    boolean aura = GsonHelper.m_13855_(o, "aura", false);
    // Defaults when a key is absent: follow copies aura, w is 150 for an arc, 22 for a cone and 1
    // otherwise, and every is floored at 1 so 0 or a negative value becomes 1.
    return new Emitter(
        shape,
        from,
        GsonHelper.m_13851_(o, "to", "target"),
        GsonHelper.m_13851_(o, "p", "fx:glow"),
        colors(o.get("c"), palette),
        GsonHelper.m_13824_(o, "n", 12),
        GsonHelper.m_13820_(o, "r", 1f),
        GsonHelper.m_13820_(o, "h", 2f),
        GsonHelper.m_13820_(o, "len", 8f),
        GsonHelper.m_13820_(o, "v", 0.1f),
        GsonHelper.m_13824_(o, "delay", 0),
        GsonHelper.m_13824_(o, "ticks", 0),
        Math.max(1, GsonHelper.m_13824_(o, "every", 1)),
        GsonHelper.m_13820_(o, "size", 0.18f),
        GsonHelper.m_13824_(o, "life", 18),
        GsonHelper.m_13820_(o, "g", 0f),
        GsonHelper.m_13820_(o, "spin", 0.1f),
        aura,
        GsonHelper.m_13855_(o, "follow", aura),
        GsonHelper.m_13820_(o, "w", shape.equals("arc") ? 150f : shape.equals("cone") ? 22f : 1f));
  }

  private static int[] colors(JsonElement c, Map<String, Integer> palette) {
    // No "c" key or an empty array gives white; an array yields one colour per element, in order.
    if (c == null) return new int[] {0xFFFFFF};
    if (c.isJsonArray()) {
      int[] out = new int[c.getAsJsonArray().size()];
      int i = 0;
      for (JsonElement e : c.getAsJsonArray()) out[i++] = color(e.getAsString(), palette);
      return out.length == 0 ? new int[] {0xFFFFFF} : out;
    }
    return new int[] {color(c.getAsString(), palette)};
  }

  /** "$colour" → this Aspect's palette (white if missing); otherwise hex digits, '#' optional. */
  static int color(String s, Map<String, Integer> palette) {
    // A "$ember" missing from the palette gives white; "#FF8800" and "FF8800" both parse to
    // 16746496, and non-hex text throws NumberFormatException.
    if (s.startsWith("$")) return palette.getOrDefault(s.substring(1), 0xFFFFFF);
    return Integer.parseInt(s.startsWith("#") ? s.substring(1) : s, 16);
  }
}
