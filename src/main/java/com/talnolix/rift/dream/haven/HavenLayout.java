package com.talnolix.rift.dream.haven;

/**
 * Pure geometry for the havens — no Minecraft imports, one source of truth for
 * where the walls stand, the plaza sits, and the keeper pavilions face.
 *
 * <p>Positions along X are taken relative to the haven's centre X; Z is
 * centred on z 0.
 */
public final class HavenLayout {
    private HavenLayout() {
    }

    /** Footprint edge length. */
    public static final int SIZE = 192;
    public static final int HALF = SIZE / 2;

    /** Footprint z range: centred on z 0. */
    public static final int MIN_Z = -HALF;
    /**
     * The footprint spans z -96 to 96.
     */
    public static final int MAX_Z = MIN_Z + SIZE;

    /** Ground plane Y. */
    public static final int Y = 80;

    /** Z of the gate, relative to the centre. */
    public static final int GATE_Z = 70;

    /**
     * Plaza radius 11; the street is 2 * 2 + 1 = 5 blocks wide; pavilions are 9 by 9.
     */
    public static final int PLAZA_R = 11;
    public static final int STREET_HALF = 2;
    public static final int SHOP_HALF = 4;

    /** Pavilion centres (X relative to the haven's centre X), one per role slot. */
    public static final int[][] SLOTS = {
            {-26, -22}, {0, -34}, {26, -22}, {-34, 6}, {34, 6}, {-26, 34}
    };

    /**
     * The wall occupies rings 89-92 (four thick); corner towers cover |dx| and |z| from 83 to 96;
     * the gatehouse is 13 wide from z 85.
     */
    public static final int WALL_IN = 89;
    public static final int WALL_OUT = 92;
    public static final int WALL_H = 24;
    public static final int TOWER_IN = 83;
    public static final int TOWER_H = 34;
    public static final int GATEHOUSE_H = 30;

    /** Ground height of a column; havens are flat. */
    public static int groundY(int x, int z, int cx) {
        // Arguments are ignored; every column answers 80.
        return Y;
    }

    /** Ring distance = Chebyshev distance from the footprint's centre. */
    public static int ring(int x, int z, int cx) {
        return Math.max(Math.abs(x - cx), Math.abs(z));
    }

    public static boolean tower(int x, int z, int cx) {
        return Math.abs(x - cx) >= TOWER_IN && Math.abs(z) >= TOWER_IN;
    }

    /** The gatehouse over the gate on the south wall. */
    public static boolean gatehouse(int x, int z, int cx) {
        return Math.abs(x - cx) <= 6 && z >= 85;
    }

    /**
     * Zone of a column, decided from the footprint's relative coordinates so
     * the same layout stamps every haven. Plaza beats street beats gate beats
     * the keeper shops; everything else is the outskirts.
     */
    public static String zone(int x, int z, int cx) {
        int rx = x - cx;
        // The double casts keep the squares from overflowing int for far-off columns.
        if (Math.sqrt((double) rx * rx + (double) z * z) <= PLAZA_R) {
            return "plaza";
        }
        // The street runs only on the gate side, z 1 to 70.
        if (Math.abs(rx) <= STREET_HALF && z > 0 && z <= GATE_Z) {
            return "street";
        }
        // A disc of radius 8 centred on the gate at (0, 70).
        if (Math.sqrt((double) rx * rx + (double) (z - GATE_Z) * (z - GATE_Z)) <= 8) {
            return "gate";
        }
        for (int[] p : SLOTS) {
            if (Math.abs(rx - p[0]) <= SHOP_HALF + 2 && Math.abs(z - p[1]) <= SHOP_HALF + 2) {
                return "shops";
            }
        }
        return "outskirts";
    }

    /** Unit facing of a pavilion: the axis from its slot toward the haven's centre. */
    public static int[] facing(int sx, int sz) {
        // Ties go to the Z axis. {0, -34} gives (0, 1), {-26, -22} gives (1, 0), {-26, 34} gives
        // (0, -1).
        if (Math.abs(sz) >= Math.abs(sx)) {
            return new int[] {0, sz > 0 ? -1 : 1};
        }
        return new int[] {sx > 0 ? -1 : 1, 0};
    }

    /** Keeper post for a slot: two blocks behind the pavilion centre, behind the counter. */
    public static double[] post(int cx, int slot) {
        int[] p = SLOTS[slot];
        int[] f = facing(p[0], p[1]);
        // Block-centred: slot {0, -34} with facing (0, 1) gives (cx + 0.5, 81, -35.5).
        return new double[] {cx + p[0] - f[0] * 2 + 0.5, Y + 1, p[1] - f[1] * 2 + 0.5};
    }

    /** Keeper yaw facing the open front of a slot's pavilion. */
    public static float yaw(int slot) {
        int[] p = SLOTS[slot];
        int[] f = facing(p[0], p[1]);
        // Facing (0, 1) gives 0, (1, 0) gives -90, (0, -1) gives 180, (-1, 0) gives 90.
        return (float) Math.toDegrees(Math.atan2(-f[0], f[1]));
    }
}
