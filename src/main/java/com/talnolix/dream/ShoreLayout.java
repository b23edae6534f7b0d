package com.talnolix.dream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * The Shore of Silent Tears - map reference and pure lookups.
 *
 * Everything here is the map's own thinking: which zone a point belongs to,
 * what the tide is doing, and where the landmarks stand.
 *
 * The 448x448 map runs from {@link #MIN} to {@link #MAX} on both axes and is
 * ringed by sea. The city sits in the north around ({@link #CITY_X},
 * {@link #CITY_Z}) with ramps leading down from its rim; the beach runs along
 * the south from {@link #BEACH_Z}; the maze fills the rest.
 */
public final class ShoreLayout {

    /**
     * MAX is exclusive. The map spans 448 blocks, which is CELLS * CELL = 56 * 8.
     */
    public static final int MIN = -224;
    public static final int MAX = 224;
    public static final int SEA_MARGIN = 64;
    public static final int BEDROCK_Y = 59;
    public static final int FLOOR_Y = 64;
    public static final int SEA_LEVEL = 63;
    public static final int SEA_FLOOR_Y = 52;
    public static final int CELL = 8;
    public static final int WALL = 3;
    public static final int CELLS = 56;
    /**
     * ShoreFlood fills from one block below this line, and its TOP must not go higher than this
     * value.
     */
    public static final int FLOOD_Y = 80;
    public static final int WALL_TOP_MIN = 80;
    /**
     * Beach row 50 starts at -224 + 50*8 = 176. Its 3-thick north wall covers z 176 to 178, so the
     * beach starts at 179.
     */
    public static final int BEACH_Z = 179;
    public static final int BEACH_ROW = 50;
    public static final int SHALLOWS_Z = 208;
    public static final int ROCK_X = 0;
    public static final int ROCK_Z = 196;
    public static final int ROCK_R = 6;
    public static final int ROCK_TOP = 81;
    public static final int CITY_X = 0;
    public static final int CITY_Z = -150;
    public static final int CITY_R = 72;
    public static final int CITY_TOP = 86;
    public static final int CASTLE_HALF = 14;
    public static final int SPIRE_X = 0;
    public static final int SPIRE_Z = -200;
    public static final int SPIRE_HALF = 5;
    public static final int SPIRE_TOP = 118;
    public static final int SPIRE_PLATFORM_R = 9;
    public static final int GATEWAY_Z = -208;
    private static final int RAMP_HALF = 3;
    private static final int RAMP_RISE = 22;
    private static final int RAMP_LANDING = 8;
    public static final float ARRIVAL_YAW = 180.0f;

    // ---- zones -------------------------------------------------------------

    public enum Zone {
        SEA,
        BEACH,
        MAZE,
        RAMP,
        CITY
    }

    public static Zone zoneAt(int x, int z) {
        // Any point outside the half-open map square is sea, whatever the other tests would say.
        if (x < MIN || x >= MAX || z < MIN || z >= MAX) return Zone.SEA;
        // Ramps are tested before the city.
        if (rampTop(x, z) != Integer.MIN_VALUE) return Zone.RAMP;
        if (inCity(x, z)) return Zone.CITY;
        if (z >= BEACH_Z) return Zone.BEACH;
        return Zone.MAZE;
    }

    // ---- the City of a Thousand Suns ---------------------------------------

    public static boolean inCity(int x, int z) {
        int dx = x - CITY_X;
        int dz = z - CITY_Z;
        // This compares squared distances, so no square root is needed. The circle's edge counts
        // as city.
        return dx * dx + dz * dz <= CITY_R * CITY_R;
    }

    public static double cityDistance(double x, double z) {
        double dx = x - CITY_X;
        double dz = z - CITY_Z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** The square hub at the city's centre. */
    public static boolean inHub(double x, double z) {
        return Math.abs(x - CITY_X) <= 13.0 && Math.abs(z - CITY_Z) <= 13.0;
    }

    // ---- the spire ---------------------------------------------------------

    /** Within 12 blocks of the spire. */
    public static boolean nearSpire(double x, double z) {
        double dx = x - SPIRE_X;
        double dz = z - SPIRE_Z;
        return dx * dx + dz * dz <= 144.0;
    }

    // ---- the ramp ----------------------------------------------------------

    /**
     * The ramps leading down from the city's rim to the south, east and west:
     * each is {@code 2 * RAMP_HALF + 1} blocks wide and descends one block per
     * block from {@link #CITY_TOP} to {@link #FLOOR_Y}.  Returns the ramp's
     * surface height here, or {@link Integer#MIN_VALUE} off the ramps.
     */
    public static int rampTop(int x, int z) {
        int cityEdge = CITY_R;
        if (Math.abs(x - CITY_X) <= RAMP_HALF) {
            int d = z - CITY_Z - cityEdge;
            // The south ramp starts one block past the rim and drops one block per block. At d=5
            // its top is 81. From d=22 to d=30 it stays flat at FLOOR_Y.
            if (d > 0 && d <= RAMP_RISE + RAMP_LANDING) return Math.max(FLOOR_Y, CITY_TOP - d);
        }
        if (Math.abs(z - CITY_Z) <= RAMP_HALF) {
            // The east and west ramps share one test because the horizontal distance is taken with
            // Math.abs.
            int d = Math.abs(x - CITY_X) - cityEdge;
            if (d > 0 && d <= RAMP_RISE + RAMP_LANDING) return Math.max(FLOOR_Y, CITY_TOP - d);
        }
        return Integer.MIN_VALUE;
    }

    /** Which ramp a column lies on, as a horizontal direction index; -1 off the ramps. */
    public static int rampUphill(int x, int z) {
        // The returned indices are 0 for south, 3 for east and 1 for west. Beyond RAMP_RISE +
        // RAMP_LANDING this can still answer where rampTop returns MIN_VALUE.
        if (Math.abs(x - CITY_X) <= RAMP_HALF && z - CITY_Z > CITY_R) return 0;
        if (Math.abs(z - CITY_Z) <= RAMP_HALF) {
            if (x - CITY_X > CITY_R) return 3;
            if (CITY_X - x > CITY_R) return 1;
        }
        return -1;
    }

    /** The outermost columns along each ramp's sides. */
    public static boolean rampEdge(int x, int z) {
        if (Math.abs(x - CITY_X) == RAMP_HALF && z - CITY_Z > CITY_R) return true;
        return Math.abs(z - CITY_Z) == RAMP_HALF && Math.abs(x - CITY_X) > CITY_R;
    }

    // ---- the maze ----------------------------------------------------------

    public static int cellX(int x) {
        // floorDiv keeps the result correct left of MIN. For example, x = -225 gives cell -1, not
        // 0.
        return Math.floorDiv(x - MIN, CELL);
    }

    public static int cellZ(int z) {
        return Math.floorDiv(z - MIN, CELL);
    }

    public static int withinX(int x) {
        return Math.floorMod(x - MIN, CELL);
    }

    public static int withinZ(int z) {
        return Math.floorMod(z - MIN, CELL);
    }

    /** The first corridor block of a cell, just past its west wall. */
    public static int cellCorridorX(int ci) {
        return MIN + ci * CELL + WALL;
    }

    /** The first corridor block of a cell, just past its north wall. */
    public static int cellCorridorZ(int cj) {
        return MIN + cj * CELL + WALL;
    }

    /** A cell belongs to the maze if it lies above the beach row and its centre keeps clear of the city. */
    public static boolean isMazeCell(int ci, int cj) {
        if (ci < 0 || cj < 0 || ci >= CELLS || cj >= BEACH_ROW) return false;
        // This is the centre of the cell's 5x5 corridor. For cell 0 it is -224 + 3 + 2.5 = -218.5.
        double cx = cellCorridorX(ci) + 2.5;
        double cz = cellCorridorZ(cj) + 2.5;
        // 78 is CITY_R + 6, so maze cells keep a margin from the city's circle.
        return cityDistance(cx, cz) > 78.0;
    }

    // ---- the tide ----------------------------------------------------------

    public static int timeOfDay(long dayTime) {
        // floorMod keeps negative day times inside 0..23999.
        return (int) Math.floorMod(dayTime, 24000L);
    }

    public enum Tide {
        EBB,
        STIRRING,
        FLOOD
    }

    public static Tide tide(long dayTime) {
        int t = timeOfDay(dayTime);
        if (t >= 13000 && t < 23000) return Tide.FLOOD;
        if (t >= 12000 && t < 13000) return Tide.STIRRING;
        return Tide.EBB;
    }

    /** Ticks until the flood next begins or ends. */
    public static int ticksUntilTurn(long dayTime) {
        int t = timeOfDay(dayTime);
        if (t >= 13000 && t < 23000) return 23000 - t;
        // Outside the flood, the count is to the next 13000. At t=23500 that is 500 + 13000 =
        // 13500.
        return t < 13000 ? 13000 - t : 24000 - t + 13000;
    }

    /**
     * Is this point under water?  The sea always is below the floor; the city
     * never is; the rest only at flood tide below the flood line.  Nothing
     * below bedrock on land counts.
     */
    public static boolean submerged(long dayTime, double x, double y, double z) {
        Zone zone = zoneAt((int) Math.floor(x), (int) Math.floor(z));
        // Land below bedrock is never submerged, whatever its zone.
        if (zone != Zone.SEA && y < BEDROCK_Y) return false;
        if (zone == Zone.SEA) return y < FLOOR_Y;
        if (zone == Zone.CITY) return false;
        return tide(dayTime) == Tide.FLOOD && y < FLOOD_Y;
    }

    // ---- lookups -----------------------------------------------------------

    public static Vec3 arrivalPoint() {
        return new Vec3(0.5, 82.0, 196.5);
    }

    public static Vec3 hubPoint() {
        return new Vec3(0.5, 87.0, -143.5);
    }

    public static BlockPos hubBlock() {
        return BlockPos.m_274446_(hubPoint());
    }

    public static Vec3 wardenSpawn() {
        return new Vec3(0.5, 119.0, -199.5);
    }

    public static Vec3 spireTop() {
        return new Vec3(0.5, 119.0, -194.5);
    }

    private ShoreLayout() {}
}
