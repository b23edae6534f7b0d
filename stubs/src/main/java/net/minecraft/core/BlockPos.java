// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class BlockPos extends net.minecraft.core.Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0); // ZERO

    public BlockPos(int x, int y, int z) { super(x, y, z); }
    public BlockPos(Vec3i v) { this(v.m_123341_(), v.m_123342_(), v.m_123343_()); }

    public static BlockPos m_274561_(double x, double y, double z) { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); } // containing
    public static BlockPos m_274446_(Position p) { return m_274561_(p.m_7096_(), p.m_7098_(), p.m_7094_()); } // containing

    // Packs x and z in 26 bits each, y in 12.
    public static long m_121882_(int x, int y, int z) { return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL; } // asLong
    public long m_121878_() { return m_121882_(m_123341_(), m_123342_(), m_123343_()); } // asLong
    public static BlockPos m_122022_(long l) { return new BlockPos((int) (l >> 38), (int) (l << 52 >> 52), (int) (l << 26 >> 38)); } // of

    @Override public BlockPos m_7918_(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? m_7949_() : new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz); } // offset
    public BlockPos m_121955_(Vec3i v) { return m_7918_(v.m_123341_(), v.m_123342_(), v.m_123343_()); } // offset
    @Override public BlockPos m_121945_(Direction d) { return m_5484_(d, 1); } // relative
    @Override public BlockPos m_5484_(Direction d, int n) { return m_7918_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n); }
    @Override public BlockPos m_7494_() { return m_6630_(1); } // above
    @Override public BlockPos m_6630_(int n) { return m_5484_(Direction.UP, n); }
    @Override public BlockPos m_7495_() { return m_6625_(1); } // below
    @Override public BlockPos m_6625_(int n) { return m_5484_(Direction.DOWN, n); }
    public BlockPos m_122012_() { return m_122013_(1); } // north
    public BlockPos m_122013_(int n) { return m_5484_(Direction.NORTH, n); }
    public BlockPos m_122019_() { return m_122020_(1); } // south
    public BlockPos m_122020_(int n) { return m_5484_(Direction.SOUTH, n); }
    public BlockPos m_122024_() { return m_122025_(1); } // west
    public BlockPos m_122025_(int n) { return m_5484_(Direction.WEST, n); }
    public BlockPos m_122029_() { return m_122030_(1); } // east
    public BlockPos m_122030_(int n) { return m_5484_(Direction.EAST, n); }
    public BlockPos m_175288_(int y) { return new BlockPos(m_123341_(), y, m_123343_()); } // atY
    public BlockPos m_7949_() { return this; } // immutable
    public MutableBlockPos m_122032_() { return new MutableBlockPos(m_123341_(), m_123342_(), m_123343_()); } // mutable

    // Every position in the box between two corners; the one cursor is reused, as in the game.
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) { // betweenClosed
        int x0 = Math.min(a.m_123341_(), b.m_123341_()), y0 = Math.min(a.m_123342_(), b.m_123342_()), z0 = Math.min(a.m_123343_(), b.m_123343_());
        int x1 = Math.max(a.m_123341_(), b.m_123341_()), y1 = Math.max(a.m_123342_(), b.m_123342_()), z1 = Math.max(a.m_123343_(), b.m_123343_());
        long total = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        int w = x1 - x0 + 1, h = y1 - y0 + 1;
        return () -> new Iterator<>() {
            final MutableBlockPos cursor = new MutableBlockPos();
            long i;
            @Override public boolean hasNext() { return i < total; }
            @Override public BlockPos next() {
                if (i >= total) throw new NoSuchElementException();
                long n = i++;
                return cursor.m_122178_(x0 + (int) (n % w), y0 + (int) (n / w % h), z0 + (int) (n / ((long) w * h)));
            }
        };
    }

    public static class MutableBlockPos extends net.minecraft.core.BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos m_122178_(int x, int y, int z) { m_142451_(x); m_142448_(y); m_142443_(z); return this; } // set
        public MutableBlockPos m_122169_(double x, double y, double z) { return m_122178_((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); } // set
        public MutableBlockPos m_122190_(Vec3i v) { return m_122178_(v.m_123341_(), v.m_123342_(), v.m_123343_()); } // set
        public MutableBlockPos m_122159_(Vec3i v, Direction d) { return m_122178_(v.m_123341_() + d.m_122429_(), v.m_123342_() + d.m_122430_(), v.m_123343_() + d.m_122431_()); } // setWithOffset
        public MutableBlockPos m_122173_(Direction d) { return m_122175_(d, 1); } // move
        public MutableBlockPos m_122175_(Direction d, int n) { return m_122184_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n); } // move
        public MutableBlockPos m_122184_(int dx, int dy, int dz) { return m_122178_(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz); } // move
        @Override public MutableBlockPos m_142451_(int x) { super.m_142451_(x); return this; } // setX
        @Override public MutableBlockPos m_142448_(int y) { super.m_142448_(y); return this; } // setY
        @Override public MutableBlockPos m_142443_(int z) { super.m_142443_(z); return this; } // setZ
        @Override public BlockPos m_7918_(int dx, int dy, int dz) { return new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz); }
        @Override public BlockPos m_7949_() { return new BlockPos(this); } // immutable
    }
}
