package com.talnolix.dream.bastion;

import com.talnolix.dream.region.RegionBuilder;

import net.minecraft.world.phys.Vec3;

/**
 * The Drowned Bastion's terrain: a lake with an islet in it, a causeway running out from the
 * lake's middle to the bank, a walled citadel on a rise to the north, and a road from the southern
 * gate up to the citadel.
 *
 * <p>Everything here is a pure function of (x, z), so the natural features the player sees -
 * going in and coming out - are the same ones the builder placed.
 */
public final class BastionLayout {

    /**
     * Region centre in world coordinates; every local (lx, lz) used below is measured from it, and
     * the square reaches HALF blocks each way, so the region spans 384 blocks per side.
     */
    public static final int CX = 4096, CZ = -4096;
    public static final int HALF = 192;
    public static final int MIN_X = CX - HALF, MAX_X = CX + HALF;
    public static final int MIN_Z = CZ - HALF, MAX_Z = CZ + HALF;

    static final long SHAPE_SEED = 204883103914574L;

    /** Mean height of the rolling land. */
    public static final int BASE_Y = 68;
    public static final int BOTTOM_Y = 40;
    public static final int WATER_Y = 62;

    // ---- Terrain ---------------------------------------------------------------------------

    /** The lake's centre, west of the middle, and its mean radius (noise fringes it). */
    public static final int LAKE_X = -10, LAKE_Z = 20, LAKE_R = 88;

    /** The islet in the lake. */
    public static final int ISLE_X = -24, ISLE_Z = 30, ISLE_R = 14, ISLE_Y = 66;

    /** Causeway: stone across the water at this z, from the lake's middle to the bank. */
    public static final int CAUSEWAY_Z = 30, CAUSEWAY_HALF = 1;

    /** The citadel, a walled platform north of the lake. */
    public static final int CIT_X = 0, CIT_Z = -128, CIT_HALF_X = 40, CIT_HALF_Z = 28, CIT_Y = 74;

    /** Citadel wall height and keep dimensions. */
    public static final int CIT_WALL_H = 16, KEEP_HALF = 9, KEEP_H = 26;
    /** Local z of the road gate near the southern edge. */
    public static final int GATE_Z = 176;

    // ---- Road waypoints, from the gate to the citadel --------------------------------------

    /** Half width of the road. */
    public static final int ROAD_HALF = 2;
    /**
     * Waypoints in local (x, z); consecutive pairs form the road's straight segments, so the road
     * runs 0,172 to 0,140 to 104,100 and so on up to the citadel's east side.
     */
    static final int[][] ROAD = {
            {0, 172}, {0, 140}, {104, 100}, {108, -40}, {46, -128}
    };


    public enum Zone {
        LAKE, ISLE, CAUSEWAY, CITADEL, ROAD, SHORE, FOREST, EDGE
    }

    /**
     * Checks run in priority order: citadel first, then islet, causeway, lake, road, edge, and
     * shore or forest last, so each overlap resolves to the earlier zone.
     */
    public static Zone zoneAt(int x, int z) {
        int lx = x - CX, lz = z - CZ;
        if (inCitadel(lx, lz, 2)) return Zone.CITADEL;
        // The extra block lets the islet zone cover the ring where its slope meets the water.
        if (dist(lx, lz, ISLE_X, ISLE_Z) <= ISLE_R + 1) return Zone.ISLE;
        if (onCauseway(lx, lz)) return Zone.CAUSEWAY;
        double shore = lakeDistance(lx, lz);
        if (shore < 0) return Zone.LAKE;
        if (roadDistance(lx, lz) <= ROAD_HALF) return Zone.ROAD;
        if (edgeDistance(lx, lz) < 16) return Zone.EDGE;
        return shore < 10 ? Zone.SHORE : Zone.FOREST;
    }

    /**
     * The margin widens the citadel box on every side; zoneAt uses 2 and isProtected uses 1.
     */
    static boolean inCitadel(int lx, int lz, int margin) {
        return Math.abs(lx - CIT_X) <= CIT_HALF_X + margin && Math.abs(lz - CIT_Z) <= CIT_HALF_Z + margin;
    }

    /** Inside the citadel walls (the safe area where players rest). */
    public static boolean inWalls(double x, double y, double z) {
        // Half-block offsets measure from block centres, and the 1.5 shrink keeps the wall blocks
        // themselves outside; the y limit excludes anyone under the platform.
        return Math.abs(x - (CX + 0.5)) <= CIT_HALF_X - 1.5
                && Math.abs(z - (CZ + CIT_Z + 0.5)) <= CIT_HALF_Z - 1.5
                && y >= CIT_Y - 1;
    }

    /** Above the water on the causeway (a bridge, not part of the islet). */
    static boolean onCauseway(int lx, int lz) {
        // Runs east from just west of the lake centre until two blocks past dry land, so the
        // bridge always meets the bank.
        return Math.abs(lz - CAUSEWAY_Z) <= CAUSEWAY_HALF
                && lx > LAKE_X - 1 && lx < SHORE_CROSSING;
    }

    /** Where, east along the causeway, it first reaches dry land, plus two blocks onto the bank. */
    static final int SHORE_CROSSING = shoreCrossing();

    /**
     * Depends on lakeDistance and LAKE_X being set first, since it runs during static
     * initialisation; if the causeway never leaves the lake it stops at the region edge.
     */
    private static int shoreCrossing() {
        for (int lx = LAKE_X; lx < HALF; lx++) if (lakeDistance(lx, CAUSEWAY_Z) > 2) return lx + 2;
        return HALF;
    }

    /**
     * Distance to the lake's bank; negative inside the lake, positive on land. The bank is ragged
     * (noise), so the water's edge and everything measured from it wander a few blocks.
     */
    public static double lakeDistance(int lx, int lz) {
        double d = dist(lx, lz, LAKE_X, LAKE_Z);
        double angle = Math.atan2(lz - LAKE_Z, lx - LAKE_X);
        // Noise is sampled on a circle of radius 40 by angle, so the radius varies smoothly around
        // the lake by about plus or minus 7 blocks and closes up seamlessly at the wrap.
        double r = LAKE_R + 14 * (RegionBuilder.noise(SHAPE_SEED, Math.cos(angle) * 40, Math.sin(angle) * 40, 18, 5) - 0.5);
        return d - r;
    }

    /**
     * Blocks to the nearest side of the square; 0 on the boundary, negative outside it.
     */
    public static int edgeDistance(int lx, int lz) {
        return Math.min(HALF - Math.abs(lx), HALF - Math.abs(lz));
    }

    static double roadDistance(int lx, int lz) {
        double best = Double.MAX_VALUE;
        // Distance to the nearest segment; with fewer than two waypoints it would stay at
        // Double.MAX_VALUE.
        for (int i = 0; i + 1 < ROAD.length; i++) best = Math.min(best, segment(lx, lz, ROAD[i], ROAD[i + 1]));
        return best;
    }

    /** The land's own undulation, low and slow. */
    static double rolling(int lx, int lz) {
        // The -3 biases the land a little below BASE_Y.
        return BASE_Y + 12 * RegionBuilder.fractal(SHAPE_SEED, lx, lz, 70, 3, 1) - 3;
    }

    /**
     * Later steps override earlier ones: lake bed, shore blend, islet, citadel, road, then edge
     * falloff last so the rim always sinks.
     */
    public static int ground(int lx, int lz) {
        double h = rolling(lx, lz);

        double shore = lakeDistance(lx, lz);
        if (shore < 0) {
            // Depth grows with distance inside the bank, reaching its floor 30 blocks in: from 60
            // down to 49.
            double depth = Math.min(1, -shore / 30);
            h = (WATER_Y - 2) - 11 * depth;
        } else if (shore < 14) {
            // Rises from one block above the water at the bank to the rolling land 14 blocks out.
            h = lerp(WATER_Y + 1, h, shore / 14);
        }

        double di = dist(lx, lz, ISLE_X, ISLE_Z);
        if (di <= ISLE_R + 6) h = lerp(ISLE_Y, h, Math.max(0, (di - ISLE_R) / 6));

        // Chebyshev-style distance outside the citadel box: 0 or less means on the platform.
        double dc = Math.max(Math.abs(lx - CIT_X) - CIT_HALF_X, Math.abs(lz - CIT_Z) - CIT_HALF_Z);
        if (dc <= 0) h = CIT_Y;
        else if (dc < 24) h = lerp(CIT_Y, h, smooth(dc / 24));

        // Raises the road to a causeway-like bed above the water, except right at the bank.
        if (roadDistance(lx, lz) <= ROAD_HALF + 2 && shore > 2) h = Math.max(h, WATER_Y + 2);

        int e = edgeDistance(lx, lz);
        // Quadratic drop near the border: at the edge it is 14 squared times 0.35, about 69
        // blocks.
        if (e < 14) h -= (14 - e) * (14 - e) * 0.35;
        return (int) Math.round(h);
    }

    /**
     * Ground height of the road's first column at the gate, used to seat the waygate.
     */
    public static int gateY() {
        return ground(0, GATE_Z);
    }

    /** Islet centre, for boss anchoring. */
    public static Vec3 isleCentre() {
        return new Vec3(CX + ISLE_X + 0.5, ISLE_Y + 1, CZ + ISLE_Z + 0.5);
    }

    /** The citadel's courtyard. */
    public static Vec3 courtyard() {
        return new Vec3(CX + 0.5, CIT_Y + 1, CZ + CIT_Z + 15.5);
    }

    // ---- Maths helpers ---------------------------------------------------------------------

    static double segment(int px, int pz, int[] a, int[] b) {
        // A road waypoint repeated twice would make vx and vz zero and divide by zero.
        double vx = b[0] - a[0], vz = b[1] - a[1];
        // Projects the point onto the segment; clamping t to 0..1 measures to the nearest end past
        // either tip.
        double t = ((px - a[0]) * vx + (pz - a[1]) * vz) / (vx * vx + vz * vz);
        t = Math.max(0, Math.min(1, t));
        double dx = px - (a[0] + t * vx), dz = pz - (a[1] + t * vz);
        return Math.sqrt(dx * dx + dz * dz);
    }

    static double dist(int ax, int az, int bx, int bz) {
        double dx = ax - bx, dz = az - bz;
        return Math.sqrt(dx * dx + dz * dz);
    }

    static double lerp(double a, double b, double t) {
        return a + (b - a) * Math.max(0, Math.min(1, t));
    }

    static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    private BastionLayout() {}
}
