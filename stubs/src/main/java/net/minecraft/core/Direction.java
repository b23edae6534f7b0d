// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public enum Direction implements net.minecraft.util.StringRepresentable {
    DOWN(0, -1, 0, -1), UP(0, 1, 0, -1), NORTH(0, 0, -1, 2), SOUTH(0, 0, 1, 0), WEST(-1, 0, 0, 1), EAST(1, 0, 0, 3);

    private final int dx, dy, dz, data2d;
    Direction(int dx, int dy, int dz, int data2d) { this.dx = dx; this.dy = dy; this.dz = dz; this.data2d = data2d; }

    public int m_122429_() { return dx; } // getStepX
    public int m_122430_() { return dy; } // getStepY
    public int m_122431_() { return dz; } // getStepZ
    public Vec3i m_122436_() { return new Vec3i(dx, dy, dz); } // getNormal
    public Axis m_122434_() { return dx != 0 ? Axis.X : dy != 0 ? Axis.Y : Axis.Z; } // getAxis
    public Direction m_122424_() { return switch (this) { case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST; }; } // getOpposite
    public Direction m_122427_() { // getClockWise (seen from above)
        return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this); };
    }
    public Direction m_122428_() { return m_122427_().m_122424_(); } // getCounterClockWise
    public int m_122416_() { return data2d; } // get2DDataValue
    public float m_122435_() { return (data2d & 3) * 90f; } // toYRot
    public static Direction m_122364_(double yRot) { return m_122407_((int) Math.floor(yRot / 90.0 + 0.5) & 3); } // fromYRot
    public static Direction m_122407_(int i) { return switch (Math.abs(i % 4)) { case 0 -> SOUTH; case 1 -> WEST; case 2 -> NORTH; default -> EAST; }; } // from2DDataValue
    public String m_122433_() { return name().toLowerCase(Locale.ROOT); } // getName
    public static Direction m_122402_(String name) { // byName; null when unknown
        if (name == null) return null;
        for (Direction d : values()) if (d.m_122433_().equals(name)) return d;
        return null;
    }
    @Override public String m_7912_() { return m_122433_(); }
    @Override public String toString() { return m_122433_(); }

    public enum Axis implements net.minecraft.util.StringRepresentable {
        X, Y, Z;
        @Override public String m_7912_() { return name().toLowerCase(Locale.ROOT); }
        @Override public String toString() { return m_7912_(); }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);
        private final List<Direction> faces;
        Plane(Direction... faces) { this.faces = List.of(faces); }
        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
