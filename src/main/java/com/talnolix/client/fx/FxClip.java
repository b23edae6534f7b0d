package com.talnolix.client.fx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** An animation clip: per-bone keyframe tracks, smoothstep-interpolated. Rotations are degrees. */
public final class FxClip {

  /**
   * Each track is a keyframe list sorted by time; a row is [time, channels...].
   */
  private final Map<String, float[][]> tracks = new HashMap<>();
  private final float length; // ticks

  private FxClip(float length) { this.length = length; }

  public float length() { return length; }

  /** Sampled pose for a bone, or null if the clip doesn't animate it. */
  public float[] sample(String bone, float t) {
    float[][] keys = tracks.get(bone);
    if (keys == null) return null;
    // Before the first key the first pose is held; a copy is returned so callers cannot change the
    // track.
    if (t <= keys[0][0]) return Arrays.copyOfRange(keys[0], 1, keys[0].length);
    for (int i = 1; i < keys.length; i++) {
      if (t <= keys[i][0]) {
        float[] a = keys[i - 1], b = keys[i];
        // The 0.001 floor avoids dividing by zero when two keys share a time.
        float u = (t - a[0]) / Math.max(0.001f, b[0] - a[0]);
        // With u=0.5 the result stays 0.5; u=0.25 gives 0.156, easing in and out at the keys.
        u = u * u * (3f - 2f * u); // smoothstep
        float[] out = new float[a.length - 1];
        for (int k = 1; k < a.length; k++) out[k - 1] = a[k] + (b[k] - a[k]) * u;
        return out;
      }
    }
    // Past the last key the final pose is held.
    float[] last = keys[keys.length - 1];
    return Arrays.copyOfRange(last, 1, last.length);
  }

  /** Multiplier for the clip's influence: eases in over two ticks, out over three. */
  public float weight(float t) {
    // With length 20, t=1 gives 0.5, t=10 gives 1, t=18.5 gives 0.5 and t>=20 gives 0.
    return Math.max(0f, Math.min(1f, Math.min(t / 2f, (length - t) / 3f)));
  }

  public static FxClip parse(JsonObject json) {
    float length = 0f;
    Map<String, float[][]> parsed = new HashMap<>();
    for (Map.Entry<String, JsonElement> e : json.entrySet()) {
      JsonArray keys = e.getValue().getAsJsonArray();
      int width = e.getKey().equals("root") ? 7 : 4; // time plus channels; root carries six
      float[][] out = new float[keys.size()][];
      for (int i = 0; i < keys.size(); i++) {
        JsonArray k = keys.get(i).getAsJsonArray();
        float[] frame = new float[width];
        // Short rows are padded with zeros and extra values are ignored.
        for (int j = 0; j < Math.min(width, k.size()); j++) frame[j] = k.get(j).getAsFloat();
        out[i] = frame;
        // Clip length is the latest key time across all tracks.
        length = Math.max(length, frame[0]);
      }
      parsed.put(e.getKey(), out);
    }
    FxClip clip = new FxClip(length);
    clip.tracks.putAll(parsed);
    return clip;
  }
}
