package com.talnolix.rift.dream.front;

import com.talnolix.rift.dream.Noise;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shared terrain for the front regions: a camp plateau, a road, and an arena
 * plateau, all blended smoothly into the surrounding wild with distance
 * fields.
 *
 * <p>Each concrete layout supplies the wild: its ground height and what the
 * land is made of at a point. Everything else — the camp plateau, the road,
 * the arena floor, the blends, the raised rim — is common.
 */
public abstract class FrontLayout {
    /** West edge in world x; the region spans 384 blocks in x. */
    public final int minX;
    public final int maxX;
    public final int cx;
    public static final int MIN_Z = -192;
    public static final int MAX_Z = 192;
    /** Camp center z. */
    public static final int CAMP_Z = 150;
    public static final int CAMP_R = 14;
    /** Gate z at the camp. */
    public static final int GATE_Z = CAMP_Z + CAMP_R - 6;
    /** Arena radius. */
    public static final int ARENA_R = 24;
    /** Camp floor y. */
    public final int campY;
    /** Arena floor y. */
    public final int arenaY;
    /** Arena center z. */
    public final int arenaZ;
    public static final int ROAD_HALF = 3;

    public final long seed;

    protected FrontLayout(int minX, int campY, int arenaY, int arenaZ, long seed) {
        this.minX = minX;
        // The region spans 384 blocks in x with its centre 192 in from the west edge; z always
        // spans -192 to 192.
        this.maxX = minX + 384;
        this.cx = minX + 192;
        this.campY = campY;
        this.arenaY = arenaY;
        this.arenaZ = arenaZ;
        this.seed = seed;
    }

    /** The untouched world here: ground height at a point. */
    protected abstract double wildHeight(int x, int z);

    /** What the untouched land is at a point. */
    protected abstract String wildZone(int x, int z, int y);

    /** A surface block for {@code zone}. */
    public abstract BlockState top(String zone, int x, int z, RandomSource rand);

    public abstract BlockState sub(String zone, RandomSource rand);

    public abstract BlockState deep(RandomSource rand);

    /** Liquid up to this y, or 0 for none. */
    public int liquidTop(String zone) {
        return 0;
    }

    public abstract BlockState liquid();

    public static double dist(double x, double z, double cx, double cz) {
        return Math.sqrt((x - cx) * (x - cx) + (z - cz) * (z - cz));
    }

    protected static double smooth(double t) {
        t = Math.max(0.0, Math.min(1.0, t));
        return t * t * (3 - 2 * t);
    }

    protected static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    public boolean inCamp(double x, double y, double z) {
        // Distance is measured from the block centre, with one block of slack past the camp
        // radius; y is not used.
        return dist(x, z, cx + 0.5, CAMP_Z + 0.5) <= CAMP_R + 1;
    }

    public double arenaDist(double x, double z) {
        return dist(x, z, cx + 0.5, arenaZ + 0.5);
    }

    // -- the road between the camp and the arena

    private static final int TRACK_TOP = 136; // road z where the slope begins

    /** Whether z lies on the stretch between camp and arena. */
    private boolean roadRange(int z) {
        // The road runs from z 138 down to two blocks inside the arena edge, so it overlaps the
        // arena blend.
        return z <= 138 && z >= arenaZ + ARENA_R - 2;
    }

    private int roadY(int z) {
        // y moves linearly from the camp floor to the arena floor
        double t = (double) (TRACK_TOP - z) / (TRACK_TOP - (arenaZ + ARENA_R));
        return (int) Math.round(lerp(campY, arenaY, Math.max(0.0, Math.min(1.0, t))));
    }

    /** 0 in the wild .. 1 fully tamed. */
    protected double calm(int x, int z) {
        // Each weight is 1 within its feature and fades to 0 over 12 blocks for the camp, 18 for
        // the arena and 12 for the road; the largest weight wins.
        double wCamp = (1 - smooth((dist(x, z, cx, CAMP_Z) - CAMP_R) / 12.0));
        double wArena = (1 - smooth((dist(x, z, cx, arenaZ) - ARENA_R - 2) / 18.0));
        double wRoad = roadRange(z) ? (1 - smooth((Math.abs(x - cx) - ROAD_HALF) / 12.0)) : 0.0;
        return Math.max(wCamp, Math.max(wArena, wRoad));
    }

    /** Surface y — plateaus and ramps blended into the wild, raised at the rim. */
    public int groundY(int x, int z) {
        double wild = wildHeight(x, z);
        double wCamp = 1 - smooth((dist(x, z, cx, CAMP_Z) - CAMP_R) / 12.0);
        double wArena = 1 - smooth((dist(x, z, cx, arenaZ) - ARENA_R - 2) / 18.0);
        // The road blends over 4 blocks here but over 12 in calm, so the land stays calm wider
        // than the raised road.
        double wRoad = roadRange(z) ? 1 - smooth((Math.abs(x - cx) - ROAD_HALF) / 4.0) : 0.0;
        double v = wild;
        v = lerp(v, campY, wCamp);         // the camp plateau
        if (roadRange(z)) v = lerp(v, roadY(z), wRoad); // the road
        // The arena blend is applied last, so it overrides the road where they overlap.
        v = lerp(v, arenaY, wArena);       // the arena plateau
        // Rim: the ground rises steeply toward the region's edges.
        int edge = Math.min(Math.min(x - minX, maxX - x), Math.min(z - MIN_Z, MAX_Z - z));
        // Within 12 blocks of an edge the ground rises quadratically, e.g. 2 blocks from the edge
        // adds 100/5 = 20.
        if (edge < 12) v += (12 - edge) * (12 - edge) / 5.0;
        // Height is always clamped to 52 through 140.
        return (int) Math.max(52, Math.min(140, Math.round(v)));
    }

    public String zone(int x, int z) {
        // Zones are checked in order camp, arena, road, so overlaps go to the earlier zone; the
        // arena zone reaches 18 blocks past its radius.
        if (dist(x, z, cx, CAMP_Z) <= CAMP_R + 2) return "camp";
        if (dist(x, z, cx, arenaZ) <= ARENA_R + 18) return "arena";
        if (roadRange(z) && Math.abs(x - cx) <= ROAD_HALF + 1) return "road";
        return wildZone(x, z, groundY(x, z));
    }

    protected double n(int salt, int x, int z, double scale) {
        // Coordinates are scaled and offset before sampling so each salt gives a separate field
        // over the same seed.
        return Noise.fbm(seed + salt, x / scale + 37.0, z / scale - 91.0, 3);
    }
}
