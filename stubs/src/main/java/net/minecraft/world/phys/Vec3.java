// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.phys;

import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;

public class Vec3 implements Position {
    public static final Vec3 f_82478_ = new Vec3(0, 0, 0); // ZERO
    public final double f_82479_, f_82480_, f_82481_; // x, y, z
    public final double x, y, z; // the same coordinates under the readable names

    public Vec3(double x, double y, double z) { this.f_82479_ = this.x = x; this.f_82480_ = this.y = y; this.f_82481_ = this.z = z; }

    public static Vec3 m_82512_(Vec3i p) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5); } // atCenterOf
    public static Vec3 m_82539_(Vec3i p) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5); } // atBottomCenterOf
    /**
     * Computed in double with Math trigonometry; Minecraft works in float with its table-based Mth
     * sin and cos, so results differ slightly in the last digits.
     */
    public static Vec3 m_82498_(float xRot, float yRot) { // directionFromRotation (degrees)
        double yr = Math.toRadians(-yRot) - Math.PI, xr = Math.toRadians(-xRot);
        double cy = Math.cos(yr), sy = Math.sin(yr), cx = -Math.cos(xr), sx = Math.sin(xr);
        return new Vec3(sy * cx, sx, cy * cx);
    }

    @Override public double m_7096_() { return x; }
    @Override public double m_7098_() { return y; }
    @Override public double m_7094_() { return z; }

    public Vec3 m_82520_(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); } // add
    public Vec3 add(double dx, double dy, double dz) { return m_82520_(dx, dy, dz); }
    public Vec3 m_82549_(Vec3 v) { return m_82520_(v.x, v.y, v.z); } // add
    public Vec3 add(Vec3 v) { return m_82549_(v); }
    public Vec3 m_82492_(double dx, double dy, double dz) { return m_82520_(-dx, -dy, -dz); } // subtract
    public Vec3 m_82546_(Vec3 v) { return m_82492_(v.x, v.y, v.z); } // subtract
    public Vec3 subtract(Vec3 v) { return m_82546_(v); }
    public Vec3 m_82490_(double f) { return new Vec3(x * f, y * f, z * f); } // scale
    public Vec3 scale(double f) { return m_82490_(f); }
    public Vec3 m_82542_(double fx, double fy, double fz) { return new Vec3(x * fx, y * fy, z * fz); } // multiply
    public Vec3 multiply(double fx, double fy, double fz) { return m_82542_(fx, fy, fz); }
    public Vec3 m_82541_() { double l = m_82553_(); return l < 1.0E-4 ? f_82478_ : new Vec3(x / l, y / l, z / l); } // normalize
    public Vec3 normalize() { return m_82541_(); }
    public double m_82526_(Vec3 v) { return x * v.x + y * v.y + z * v.z; } // dot
    public Vec3 m_82537_(Vec3 v) { return new Vec3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x); } // cross
    public double m_82553_() { return Math.sqrt(m_82556_()); } // length
    public double m_82556_() { return x * x + y * y + z * z; } // lengthSqr
    public double lengthSqr() { return m_82556_(); }
    public double m_165924_() { return Math.sqrt(m_165925_()); } // horizontalDistance
    public double m_165925_() { return x * x + z * z; } // horizontalDistanceSqr
    public double m_82554_(Vec3 v) { return Math.sqrt(m_82557_(v)); } // distanceTo
    public double m_82557_(Vec3 v) { return m_82531_(v.x, v.y, v.z); } // distanceToSqr
    public double distanceToSqr(Vec3 v) { return m_82557_(v); }
    public double m_82531_(double px, double py, double pz) { double dx = px - x, dy = py - y, dz = pz - z; return dx * dx + dy * dy + dz * dz; } // distanceToSqr
    public Vec3 m_165921_(Vec3 to, double t) { return new Vec3(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t); } // lerp

    @Override public boolean equals(Object o) { return this == o || o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0; }
    @Override public int hashCode() { long h = Double.doubleToLongBits(x); h = 31 * h + Double.doubleToLongBits(y); h = 31 * h + Double.doubleToLongBits(z); return (int) (h ^ h >>> 32); }
    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
