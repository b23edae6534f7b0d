// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    private int x, y, z;

    public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int m_123341_() { return x; } // getX
    public int m_123342_() { return y; } // getY
    public int m_123343_() { return z; } // getZ
    protected Vec3i m_142451_(int x) { this.x = x; return this; } // setX
    protected Vec3i m_142448_(int y) { this.y = y; return this; } // setY
    protected Vec3i m_142443_(int z) { this.z = z; return this; } // setZ

    public Vec3i m_7918_(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz); } // offset
    public Vec3i m_121945_(Direction d) { return m_5484_(d, 1); } // relative
    public Vec3i m_5484_(Direction d, int n) { return n == 0 ? this : new Vec3i(x + d.m_122429_() * n, y + d.m_122430_() * n, z + d.m_122431_() * n); } // relative
    public Vec3i m_7494_() { return m_6630_(1); } // above
    public Vec3i m_6630_(int n) { return m_5484_(Direction.UP, n); }
    public Vec3i m_7495_() { return m_6625_(1); } // below
    public Vec3i m_6625_(int n) { return m_5484_(Direction.DOWN, n); }

    public double m_123331_(Vec3i o) { double dx = x - o.x, dy = y - o.y, dz = z - o.z; return dx * dx + dy * dy + dz * dz; } // distSqr
    public boolean m_123314_(Vec3i o, double d) { return m_123331_(o) < d * d; } // closerThan
    public int m_123333_(Vec3i o) { return Math.abs(o.x - x) + Math.abs(o.y - y) + Math.abs(o.z - z); } // distManhattan
    public double m_203193_(Position p) { // distToCenterSqr
        double dx = x + 0.5 - p.m_7096_(), dy = y + 0.5 - p.m_7098_(), dz = z + 0.5 - p.m_7094_();
        return dx * dx + dy * dy + dz * dz;
    }
    public String m_123344_() { return x + ", " + y + ", " + z; } // toShortString

    @Override public boolean equals(Object o) { return this == o || o instanceof Vec3i v && v.x == x && v.y == y && v.z == z; }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public int compareTo(Vec3i o) { return y != o.y ? Integer.compare(y, o.y) : z != o.z ? Integer.compare(z, o.z) : Integer.compare(x, o.x); }
    @Override public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
