/*
 * Computes cinder terrain as pure functions of x and z, with no mutable state. groundY starts from
 * fractal noise, sinks patches toward lava and raises basalt pillars. It then blends toward fixed
 * heights at the camp, road and sanctum and lifts the rim near the bounds. zoneAt tests the fixed
 * shapes first and only then calls groundY and the noise.
 */
package com.talnolix.rift.dream;

/**
 * Terrain layout for the cinder reliquary: a safe CAMP in the south, a ROAD
 * running north from it to the SANCTUM, where the boss arena lies. East and west
 * of the road is ashfield, broken by lava pools and basalt-pillar ridges.
 */
public final class CinderLayout {

    public static final int MIN_X = 60000, MAX_X = 60000 + 384;
    public static final int MIN_Z = -192, MAX_Z = 192;
    public static final int CX = (MIN_X + MAX_X) / 2;            // 60192
    public static final int CAMP_Z = 150;
    public static final int CAMP_R = 14;
    public static final int CAMP_Y = 74;
    public static final int GATE_Z = 158;
    public static final int SAN_Z = -40;
    public static final int ARENA_R = 24;                        // arena radius
    public static final int ARENA_Y = 78;
    public static final int ROAD_HALF = 3;                       // 7-wide road
    public static final int LAVA_Y = 65;

    private static final long SEED = 104186747472638L;
    private static final long LAVA_SEED = SEED + 7;
    private static final long BASALT_SEED = SEED + 13;

    private CinderLayout() {
    }

    public enum Zone {CAMP, ROAD, SANCTUM, LAVA, BASALT, ASHFIELD}

    public static double dist(double x, double z, double cx, double cz) {
        return Math.sqrt((x - cx) * (x - cx) + (z - cz) * (z - cz));
    }

    private static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    public static boolean inCamp(double x, double y, double z) {
        // Radius is CAMP_R + 1 = 15, measured from the middle of the camp centre block; y is not
        // used.
        return dist(x, z, CX + 0.5, CAMP_Z + 0.5) <= CAMP_R + 1;
    }

    private static boolean roadRange(int z) {
        // The band covers z from 138 down to -18, which is two blocks inside the arena radius
        // measured from SAN_Z.
        return z <= CAMP_Z - 12 && z >= SAN_Z + ARENA_R - 2;
    }

    /** Road centre Y at a z — rises going north, so the camp→sanctum climb is steady. */
    public static int roadY(int z) {
        // The denominator is 136 + 40 - 24 = 152. At z 60, t = 0.5, giving 76, halfway between 74
        // and 78. Clamping t holds the end heights beyond either end of the road.
        double t = (CAMP_Z - 14 - z) / (double) (CAMP_Z - 14 - SAN_Z - ARENA_R); // 0 at camp, 1 at sanctum arc
        return (int) Math.round(lerp(CAMP_Y, ARENA_Y, Math.max(0, Math.min(1, t))));
    }

    private static double lavaN(int x, int z) {
        return Noise.fbm(LAVA_SEED, x / 70.0 + 37, z / 70.0 - 91, 3);
    }

    private static double basaltN(int x, int z) {
        return Noise.fbm(BASALT_SEED, x / 40.0 + 11, z / 40.0 + 53, 3);
    }

    /** Mask keeping the camp/road/sanctum flat and walkable. */
    private static double calm(int x, int z) {
        // Each weight is 1 inside its shape and smoothsteps to 0 over a margin: the camp from
        // radius 14 to 26, the sanctum from 26 to 44, and the road from 3 to 15 blocks off CX.
        double wCamp = 1 - smooth((dist(x, z, CX, CAMP_Z) - CAMP_R) / 12.0);
        double wSan = 1 - smooth((dist(x, z, CX, SAN_Z) - ARENA_R - 2) / 18.0);
        double wRoad = roadRange(z) ? 1 - smooth((Math.abs(x - CX) - ROAD_HALF) / 12.0) : 0;
        return Math.max(wCamp, Math.max(wSan, wRoad));
    }

    private static boolean pillarCell(int x, int z) {
        return Noise.hash(SEED + 31, Math.floorDiv(x, 3), Math.floorDiv(z, 3)) < 0.55;
    }

    /** Top surface Y (solid or lava) for the terrain builder. */
    public static int groundY(int x, int z) {
        double calm = calm(x, z);                                // 1 = locked path
        double wild = 1 - calm;

        double h = 70 + (Noise.fbm(SEED, x / 56.0, z / 56.0, 4) - 0.5) * 16;

        // Lava is full where the noise is 0.28 or below and absent from 0.40 up. Scaling by wild
        // means calm ground never sinks.
        double lavaFactor = Math.max(0, Math.min(1, (0.40 - lavaN(x, z)) / 0.12)) * wild;
        h = lerp(h, LAVA_Y - 4, lavaFactor);

        if (lavaFactor == 0 && wild > 0.6) {
            if (basaltN(x, z) > 0.62 && pillarCell(x, z)) {
                // The hash is taken per floorDiv-by-3 cell, so every column of one cell that
                // passes the test gets the same raise of 2 plus the hash scaled by 10 and
                // truncated.
                int cellH = (int) (Noise.hash(SEED + 47, Math.floorDiv(x, 3), Math.floorDiv(z, 3)) * 10);
                h += 2 + cellH;
            }
        }

        double wCamp = 1 - smooth((dist(x, z, CX, CAMP_Z) - CAMP_R) / 12.0);
        double wSan = 1 - smooth((dist(x, z, CX, SAN_Z) - ARENA_R - 2) / 18.0);
        // This falloff is 4 blocks, not calm's 12. The paved strip is flattened narrowly, while
        // lava and pillars are already suppressed across a wider band.
        double wRoad = roadRange(z) ? 1 - smooth((Math.abs(x - CX) - ROAD_HALF) / 4.0) : 0;

        // The blends run camp, then road, then sanctum, so a later one wins where weights overlap.
        h = lerp(h, CAMP_Y, wCamp);
        if (roadRange(z)) h = lerp(h, roadY(z), wRoad);
        h = lerp(h, ARENA_Y, wSan);

        int edge = Math.min(Math.min(x - MIN_X, MAX_X - x), Math.min(z - MIN_Z, MAX_Z - z));
        // At the very border edge is 0, so h rises by 144/5 = 28.8.
        if (edge < 12) h += (12 - edge) * (12 - edge) / 5.0;

        return (int) Math.max(55, Math.min(140, Math.round(h)));
    }

    public static Zone zoneAt(int x, int z) {
        // The fixed shapes are checked before any height or noise test, so they are never classed
        // as lava or basalt. The sanctum zone (radius 42) is wider than its flattened ground (26).
        if (dist(x, z, CX, CAMP_Z) <= CAMP_R + 2) return Zone.CAMP;
        if (dist(x, z, CX, SAN_Z) <= ARENA_R + 18) return Zone.SANCTUM;
        if (roadRange(z) && Math.abs(x - CX) <= ROAD_HALF + 1) return Zone.ROAD;
        if (groundY(x, z) <= LAVA_Y) return Zone.LAVA;
        if (calm(x, z) < 0.4 && basaltN(x, z) > 0.62 && pillarCell(x, z)) return Zone.BASALT;
        return Zone.ASHFIELD;
    }

    public static double arenaDist(double x, double z) {
        return dist(x, z, CX + 0.5, SAN_Z + 0.5);
    }
}
