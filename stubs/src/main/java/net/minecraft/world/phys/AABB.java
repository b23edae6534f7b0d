// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;

public class AABB {
    public final double f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_; // minX, minY, minZ, maxX, maxY, maxZ

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        f_82288_ = Math.min(x1, x2); f_82289_ = Math.min(y1, y2); f_82290_ = Math.min(z1, z2);
        f_82291_ = Math.max(x1, x2); f_82292_ = Math.max(y1, y2); f_82293_ = Math.max(z1, z2);
    }
    public AABB(BlockPos p) { this(p.m_123341_(), p.m_123342_(), p.m_123343_(), p.m_123341_() + 1, p.m_123342_() + 1, p.m_123343_() + 1); }
    public AABB(BlockPos a, BlockPos b) { this(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_()); }
    public AABB(Vec3 a, Vec3 b) { this(a.x, a.y, a.z, b.x, b.y, b.z); }

    public double m_82362_() { return f_82291_ - f_82288_; } // getXsize
    public double m_82376_() { return f_82292_ - f_82289_; } // getYsize
    public double m_82385_() { return f_82293_ - f_82290_; } // getZsize

    public AABB m_82377_(double x, double y, double z) { return new AABB(f_82288_ - x, f_82289_ - y, f_82290_ - z, f_82291_ + x, f_82292_ + y, f_82293_ + z); } // inflate
    public AABB m_82400_(double d) { return m_82377_(d, d, d); } // inflate
    public AABB inflate(double d) { return m_82400_(d); }
    public AABB m_82406_(double d) { return m_82400_(-d); } // deflate
    public AABB m_82386_(double x, double y, double z) { return new AABB(f_82288_ + x, f_82289_ + y, f_82290_ + z, f_82291_ + x, f_82292_ + y, f_82293_ + z); } // move
    public AABB m_82383_(Vec3 v) { return m_82386_(v.x, v.y, v.z); } // move
    public AABB m_82369_(Vec3 v) { // expandTowards
        return new AABB(f_82288_ + Math.min(0, v.x), f_82289_ + Math.min(0, v.y), f_82290_ + Math.min(0, v.z), f_82291_ + Math.max(0, v.x), f_82292_ + Math.max(0, v.y), f_82293_ + Math.max(0, v.z));
    }
    public AABB m_82367_(AABB o) { // minmax: the box holding both
        return new AABB(Math.min(f_82288_, o.f_82288_), Math.min(f_82289_, o.f_82289_), Math.min(f_82290_, o.f_82290_), Math.max(f_82291_, o.f_82291_), Math.max(f_82292_, o.f_82292_), Math.max(f_82293_, o.f_82293_));
    }
    public boolean m_82314_(double x1, double y1, double z1, double x2, double y2, double z2) { // intersects
        return f_82288_ < x2 && f_82291_ > x1 && f_82289_ < y2 && f_82292_ > y1 && f_82290_ < z2 && f_82293_ > z1;
    }
    public boolean m_82381_(AABB o) { return m_82314_(o.f_82288_, o.f_82289_, o.f_82290_, o.f_82291_, o.f_82292_, o.f_82293_); } // intersects
    public boolean m_82393_(double x, double y, double z) { return x >= f_82288_ && x < f_82291_ && y >= f_82289_ && y < f_82292_ && z >= f_82290_ && z < f_82293_; } // contains
    public boolean m_82390_(Vec3 v) { return m_82393_(v.x, v.y, v.z); } // contains

    // Where the segment from -> to first crosses a face into the box (none when it starts inside).
    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) { // clip
        double[] lo = {f_82288_, f_82289_, f_82290_}, hi = {f_82291_, f_82292_, f_82293_};
        double[] p = {from.x, from.y, from.z}, d = {to.x - from.x, to.y - from.y, to.z - from.z};
        if (from.x > f_82288_ && from.x < f_82291_ && from.y > f_82289_ && from.y < f_82292_ && from.z > f_82290_ && from.z < f_82293_) return Optional.empty();
        double tMin = 0, tMax = 1;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-7) { if (p[i] < lo[i] || p[i] > hi[i]) return Optional.empty(); continue; }
            double t1 = (lo[i] - p[i]) / d[i], t2 = (hi[i] - p[i]) / d[i];
            tMin = Math.max(tMin, Math.min(t1, t2)); tMax = Math.min(tMax, Math.max(t1, t2));
            if (tMin > tMax) return Optional.empty();
        }
        return Optional.of(new Vec3(p[0] + d[0] * tMin, p[1] + d[1] * tMin, p[2] + d[2] * tMin));
    }

    /**
     * Compares bounds with ==, so 0.0 matches -0.0 and NaN never matches, unlike Minecraft, which
     * compares each bound with Double.compare.
     */
    @Override public boolean equals(Object o) { return this == o || o instanceof AABB b && b.f_82288_ == f_82288_ && b.f_82289_ == f_82289_ && b.f_82290_ == f_82290_ && b.f_82291_ == f_82291_ && b.f_82292_ == f_82292_ && b.f_82293_ == f_82293_; }
    @Override public int hashCode() { return java.util.Arrays.hashCode(new double[]{f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_}); }
    @Override public String toString() { return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> [" + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]"; }
}
