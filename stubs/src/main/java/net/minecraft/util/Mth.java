// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.util;

public class Mth {
    public static final float f_14079_ = 57.295776F; // RAD_TO_DEG

    /**
     * Exact sine here; Minecraft's sin and cos read a 65536-entry table, so results differ
     * slightly.
     */
    public static float m_14031_(float r) { return (float) Math.sin(r); } // sin
    public static float m_14089_(float r) { return (float) Math.cos(r); } // cos
    public static int m_14107_(double v) { return (int) Math.floor(v); } // floor
    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); } // clamp
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); } // clamp
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); } // clamp
    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); } // lerp
    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); } // lerp
    public static int m_269140_(float t, int a, int b) { return a + m_14143_(t * (b - a)); } // lerpInt
    public static int m_14143_(float v) { return (int) Math.floor(v); } // floor(float)
    public static float m_14189_(float t, float a, float b) { return a + t * m_14177_(b - a); } // rotLerp (degrees)
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); } // atan2
    public static float m_14177_(float deg) { float d = deg % 360f; if (d >= 180f) d -= 360f; if (d < -180f) d += 360f; return d; } // wrapDegrees
    public static double m_14175_(double deg) { double d = deg % 360.0; if (d >= 180.0) d -= 360.0; if (d < -180.0) d += 360.0; return d; } // wrapDegrees
    // Maps v from [a0, a1] to [b0, b1], clamped to the target range.
    public static double m_144851_(double v, double a0, double a1, double b0, double b1) { return m_14139_(m_14008_((v - a0) / (a1 - a0), 0.0, 1.0), b0, b1); } // clampedMap
}
