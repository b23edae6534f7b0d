package com.talnolix.dream;

import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Regions;
import com.talnolix.util.Guide;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SeaPickleBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Hand-built shore sites: the Sunken Quarter beneath the bay and the Lighthouse on the
 * headland. Each is built once the terrain tiles around it exist and a player comes near,
 * and each grants its guide page when reached (the lighthouse only above the keeper's floor).
 */
public final class ShoreSites {

    private ShoreSites() {}

    // --- the Sunken Quarter ---
    public static final int SUNKEN_X = -80, SUNKEN_Z = -30;
    public static final int SUNKEN_HALF = 22;    // footprint radius
    public static final int SUNKEN_FLOOR = 40;   // drowned street
    public static final int SUNKEN_ROOF = 58;    // the bay floor overhead

    // --- the sinkhole shaft ---
    // snapped to the corridor of its cell
    public static final int SINK_X = ShoreLayout.cellCorridorX(ShoreLayout.cellX(-75)) + 2;
    public static final int SINK_Z = ShoreLayout.cellCorridorZ(ShoreLayout.cellZ(-27)) + 2;

    // --- the Lighthouse, out on the headland ---
    public static final int LIGHT_X = 180, LIGHT_Z = 198;
    public static final int HEADLAND_R = 12;     // the rock island's radius
    public static final int HEADLAND_TOP = 74;   // headland crown (ground level)
    public static final int TOWER_BASE = 75;     // tower interior floor
    public static final int KEEPER_FLOOR = 87;   // keeper's floor
    public static final int DECK = 100;          // lighthouse deck
    public static final int TOWER_R = 4;
    public static final int LIGHT_SAFE_R = 14;
    private static final int BUILD_RANGE = 80;

    private static RegionWorld shore(ServerLevel level) {
        return RegionWorld.get(level, Regions.SHORE);
    }

    /** Whether a position lies inside the Sunken Quarter's walls, between its street and roof. */
    public static boolean inSunkenQuarter(double x, double y, double z) {
        // The +1 takes in the outer wall ring, which sits at SUNKEN_HALF + 1 from the centre, and
        // the floor bound reaches two below the street so the canal bed counts as inside; the roof
        // level itself is excluded.
        return Math.abs(x - SUNKEN_X) <= SUNKEN_HALF + 1
                && Math.abs(z - SUNKEN_Z) <= SUNKEN_HALF + 1
                && y >= SUNKEN_FLOOR - 2 && y < SUNKEN_ROOF;
    }
    public static boolean nearLighthouse(double x, double z, double r) {
        double dx = x - LIGHT_X, dz = z - LIGHT_Z;
        return dx * dx + dz * dz <= r * r;
    }

    /** Is this the maze cell that holds the sinkhole shaft? */
    public static boolean isSinkCell(int ci, int cj) {
        return ShoreLayout.cellX(SINK_X) == ci && ShoreLayout.cellZ(SINK_Z) == cj;
    }

    /** Per-player tick: builds either site when the player comes near, then grants the
     *  guide page for whichever site the player has reached. */
    static void tick(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        if (near(sp, SUNKEN_X, SUNKEN_Z)) ensureSunken(level);
        if (near(sp, LIGHT_X, LIGHT_Z)) ensureLighthouse(level);
        if (inSunkenQuarter(sp.m_20185_(), sp.m_20186_(), sp.m_20189_())) Guide.grant(sp, "sunken_quarter");
        if (nearLighthouse(sp.m_20185_(), sp.m_20189_(), 5) && sp.m_20186_() > KEEPER_FLOOR)
            Guide.grant(sp, "lighthouse");
    }

    /**
     * Planar distance only, so height is ignored; squared on both sides to avoid a square root,
     * with the range widened to double before squaring.
     */
    private static boolean near(ServerPlayer sp, int x, int z) {
        double dx = sp.m_20185_() - x, dz = sp.m_20189_() - z;
        return dx * dx + dz * dz <= (double) BUILD_RANGE * BUILD_RANGE;
    }

    /**
     * Samples a 3×3 grid of points: the centre and the corners and edge midpoints of a square of
     * the given half-width, each mapped to its 32-block tile. Every sampled tile must be built, so
     * the site is never stamped onto terrain that would later overwrite it.
     */
    private static boolean tilesBuilt(ServerLevel level, int x, int z, int half) {
        RegionWorld world = shore(level);
        for (int tx : new int[]{-half, 0, half})
            for (int tz : new int[]{-half, 0, half}) {
                // Tile size in blocks; floorDiv keeps negative coordinates in the right tile, for
                // example x = -1 gives tile -1, not 0.
                int tile = 32;
                if (!world.isBuilt(Math.floorDiv(x + tx, tile), Math.floorDiv(z + tz, tile)))
                    return false;
            }
        return true;
    }

    // ========================= the Sunken Quarter =========================

    private static void ensureSunken(ServerLevel level) {
        RegionWorld world = shore(level);
        // The site flag makes the build run once per world, even though tick calls this every tick
        // while a player is in range.
        if (world.siteBuilt("sunken_quarter")) return;
        // Two beyond the footprint radius so the tiles under the outer wall ring are covered as
        // well.
        if (!tilesBuilt(level, SUNKEN_X, SUNKEN_Z, SUNKEN_HALF + 2)) return;
        buildSunken(level);
        // Marked only after a full build; if the tiles are not ready, nothing is placed and the
        // next tick tries again.
        world.markSite("sunken_quarter");
    }

    static void buildSunken(ServerLevel level) {
        long seed = shore(level).seed();
        int h = SUNKEN_HALF + 1;

        // --- the flooded street: walled all round, roofed by the bay floor ---
        for (int dx = -h; dx <= h; dx++) for (int dz = -h; dz <= h; dz++) {
            int x = SUNKEN_X + dx, z = SUNKEN_Z + dz;
            // Seeded per column from the world seed, so the same world always rebuilds the same
            // street and wall pattern.
            RandomSource r = rand(seed, x, z, 101);
            boolean wall = Math.abs(dx) == h || Math.abs(dz) == h;
            // layers below the street and the roof above
            set(level, x, SUNKEN_FLOOR - 3, z, Blocks.f_50752_.m_49966_());
            set(level, x, SUNKEN_FLOOR - 2, z, Blocks.f_50069_.m_49966_());
            set(level, x, SUNKEN_FLOOR - 1, z, Blocks.f_50069_.m_49966_());
            set(level, x, SUNKEN_ROOF, z, Blocks.f_152550_.m_49966_());
            // the outer wall, open air inside it
            for (int y = SUNKEN_FLOOR; y < SUNKEN_ROOF; y++)
                set(level, x, y, z, wall ? oldBrick(r) : Blocks.f_50016_.m_49966_());
            if (!wall) {
                set(level, x, SUNKEN_FLOOR, z, street(r));
                // a crimson coral hanging from the roof, once in a while
                if (r.m_188501_() < 0.04F) {
                    // Hangs one to three blocks down from the roof.
                    int len = 1 + r.m_188503_(3);
                    for (int k = 1; k <= len; k++)
                        set(level, x, SUNKEN_ROOF - k, z,
                                DreamRegistry.CRIMSON_CORAL.get().m_49966_());
                }
            }
        }

        // --- the canal along the middle, crossed by two bridges ---
        for (int dx = -h + 1; dx <= h - 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            int x = SUNKEN_X + dx, z = SUNKEN_Z + dz;
            set(level, x, SUNKEN_FLOOR - 2, z, Blocks.f_50379_.m_49966_());
            // Each bridge is three blocks wide, centred ten blocks either side of the quarter's
            // centre, at dx = 9..11 and -11..-9.
            boolean bridge = Math.abs(dx - 10) <= 1 || Math.abs(dx + 10) <= 1;
            set(level, x, SUNKEN_FLOOR - 1, z, Blocks.f_49990_.m_49966_());
            set(level, x, SUNKEN_FLOOR, z, bridge ? Blocks.f_50223_.m_49966_()
                    : Blocks.f_49990_.m_49966_());
            // sea pickles along the canal's centre line
            if (!bridge && dz == 0 && Math.floorMod(dx, 7) == 3)
                set(level, x, SUNKEN_FLOOR - 1, z,
                        Blocks.f_50567_.m_49966_().m_61124_(SeaPickleBlock.f_56074_, 4));
        }
        // Kerbs on both sides of the canal, one block out from its three-wide bed.
        for (int dx = -h + 1; dx <= h - 1; dx++) {
            int x = SUNKEN_X + dx;
            set(level, x, SUNKEN_FLOOR, SUNKEN_Z - 2, Blocks.f_50378_.m_49966_());
            set(level, x, SUNKEN_FLOOR, SUNKEN_Z + 2, Blocks.f_50378_.m_49966_());
        }

        // --- pillars standing in a grid across the quarter ---
        for (int px = -15; px <= 15; px += 10) for (int pz = -15; pz <= 15; pz += 10) {
            // The grid steps -15, -5, 5, 15, so no pillar lands in the canal rows; the check keeps
            // that true if the step or the range changes.
            if (Math.abs(pz) <= 3) continue; // keep the canal clear
            for (int y = SUNKEN_FLOOR + 1; y < SUNKEN_ROOF; y++)
                set(level, SUNKEN_X + px, y, SUNKEN_Z + pz,
                        y == SUNKEN_ROOF - 3 ? Blocks.f_50386_.m_49966_()
                                : y % 5 == 0 ? Blocks.f_50225_.m_49966_()
                                : Blocks.f_50222_.m_49966_());
        }

        // --- the ruined houses ---
        int[][] houses = {{-16, -10, 7, 6}, {-9, -5, 6, 5}, {14, -9, 7, 6},
                {-15, 10, 6, 7}, {-3, 12, 7, 6}, {13, 11, 6, 6}};
        // The house index is part of each house's random salt and decides chest against
        // furnishing, so reordering this table changes both.
        for (int i = 0; i < houses.length; i++) {
            int[] hd = houses[i];
            house(level, seed, SUNKEN_X + hd[0], SUNKEN_Z + hd[1], hd[2], hd[3], i);
        }

        // --- the plaza with its vault chest ---
        int pz = SUNKEN_Z - 15;
        // Checkerboard by parity; with negative offsets the Java remainder is -1, which still
        // counts as odd, so the pattern holds.
        for (int dx = -4; dx <= 4; dx++) for (int dz = -3; dz <= 3; dz++)
            set(level, SUNKEN_X + dx, SUNKEN_FLOOR, pz + dz,
                    (dx + dz) % 2 == 0 ? Blocks.f_50378_.m_49966_()
                            : Blocks.f_50379_.m_49966_());
        set(level, SUNKEN_X - 3, SUNKEN_FLOOR + 1, pz - 2, Blocks.f_50607_.m_49966_());
        set(level, SUNKEN_X - 3, SUNKEN_FLOOR + 2, pz - 2, Blocks.f_50607_.m_49966_());
        set(level, SUNKEN_X - 3, SUNKEN_FLOOR + 3, pz - 2, Blocks.f_50310_.m_49966_());
        set(level, SUNKEN_X - 3, SUNKEN_FLOOR + 1, pz + 1, Blocks.f_50386_.m_49966_());
        set(level, SUNKEN_X + 3, SUNKEN_FLOOR + 1, pz - 2, Blocks.f_50607_.m_49966_());
        set(level, SUNKEN_X + 3, SUNKEN_FLOOR + 2, pz - 2, Blocks.f_50607_.m_49966_());
        set(level, SUNKEN_X + 3, SUNKEN_FLOOR + 3, pz - 2, Blocks.f_50310_.m_49966_());
        set(level, SUNKEN_X + 3, SUNKEN_FLOOR + 1, pz + 1, Blocks.f_50386_.m_49966_());
        set(level, SUNKEN_X, SUNKEN_FLOOR, pz + 1, Blocks.f_50723_.m_49966_());
        // Fixed coordinates in the salt give the vault its own random stream, separate from every
        // per-column stream.
        chest(level, SUNKEN_X, SUNKEN_FLOOR + 1, pz + 1, Direction.SOUTH, ShoreLoot.Kind.SUNKEN_VAULT,
                rand(seed, 1, 2, 103));

        // --- the shaft up through the roof ---
        // A cased shaft with a ladder, running from the street up past the bay floor.
        BlockState casing = Blocks.f_50223_.m_49966_();
        BlockState ladder = Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.NORTH);
        // Runs up to six blocks above the bay floor; the casing ring covers only the six layers
        // from the roof up, so below the roof the shaft stands open in the street.
        for (int y = SUNKEN_FLOOR + 1; y <= SUNKEN_ROOF + 6; y++) {
            if (y >= SUNKEN_ROOF && y < SUNKEN_ROOF + 6)
                for (int sx = -1; sx <= 1; sx++) for (int sz = -1; sz <= 1; sz++)
                    if (sx != 0 || sz != 0) set(level, SINK_X + sx, y, SINK_Z + sz, casing);
            // the ladder and the solid column behind it
            set(level, SINK_X, y, SINK_Z + 1, Blocks.f_50222_.m_49966_());
            set(level, SINK_X, y, SINK_Z, ladder);
        }
        // a checkered ring around the shaft's mouth
        for (int sx = -2; sx <= 2; sx++) for (int sz = -2; sz <= 2; sz++) {
            // Skips the inner 3×3, which is the casing and the shaft itself.
            if (Math.abs(sx) <= 1 && Math.abs(sz) <= 1) continue;
            // As in the plaza, a negative odd sum gives -1, so only even sums are set.
            if ((sx + sz) % 2 == 0)
                set(level, SINK_X + sx, SUNKEN_ROOF + 6, SINK_Z + sz, Blocks.f_50224_.m_49966_());
        }
        // an open mouth over the shaft, with posts at its corners
        set(level, SINK_X - 1, SUNKEN_ROOF + 6, SINK_Z, Blocks.f_50016_.m_49966_());
        set(level, SINK_X + 1, SUNKEN_ROOF + 6, SINK_Z, Blocks.f_50016_.m_49966_());
        set(level, SINK_X, SUNKEN_ROOF + 6, SINK_Z - 1, Blocks.f_50016_.m_49966_());
        // dx and dz take only -1 and +1, so the four posts sit on the corner diagonals.
        for (int dx = -1; dx <= 1; dx += 2) for (int dz = -1; dz <= 1; dz += 2)
            set(level, SINK_X + dx, SUNKEN_ROOF + 7, SINK_Z + dz, Blocks.f_50607_.m_49966_());
    }

    /** A small ruined house: a width×depth footprint centred on {@code cx,cz}, a door on the side
     *  facing the middle of the quarter, a barrel inside and either a chest or a furnishing. */
    private static void house(ServerLevel level, long seed, int cx, int cz, int w, int d, int index) {
        // Even widths put the centre one block right of the true middle; w = 7 at cx = 0 gives x0
        // = -3 and x1 = 3.
        int x0 = cx - w / 2, z0 = cz - d / 2, x1 = x0 + w - 1, z1 = z0 + d - 1;
        RandomSource r = rand(seed, cx, cz, 110 + index);
        int height = 4 + r.m_188503_(3);
        // Houses north of the quarter's centre open on their south side, the others on their north
        // side.
        boolean south = cz < SUNKEN_Z; // door faces the middle of the quarter
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
            set(level, x, SUNKEN_FLOOR, z, edge ? Blocks.f_50222_.m_49966_()
                    : Blocks.f_50741_.m_49966_());
            if (!edge) continue;
            // About a third of the wall columns are cut down by one to three blocks.
            int top = height - (r.m_188501_() < 0.35F ? 1 + r.m_188503_(3) : 0); // half in ruin
            // The door is two blocks high and sits on the centre column of the side that faces the
            // middle.
            boolean door = x == cx && (south ? z == z1 : z == z0);
            for (int y = 1; y <= top; y++) {
                if (door && y <= 2) continue;
                // The condition is true only on a side, away from the corners, so corners never
                // become windows.
                boolean window = y == 2 && (x + z) % 3 == 0
                        && (x != x0 && x != x1) != (z != z0 && z != z1);
                set(level, x, SUNKEN_FLOOR + y, z,
                        window ? Blocks.f_50016_.m_49966_() : oldBrick(r));
            }
        }
        // slab-rubble on the standing ruin
        for (int x = x0 + 1; x <= x1 - 1; x++) if (r.m_188501_() < 0.5F)
            set(level, x, SUNKEN_FLOOR + height, z0 + 1,
                    Blocks.f_50399_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM));
        // interior: a barrel in one corner, a chest in every other house
        barrel(level, x0 + 1, SUNKEN_FLOOR + 1, z0 + 1, ShoreLoot.Kind.SUNKEN_HOUSE, r);
        // Even indices get a chest on the side nearer the door; odd ones get a furnishing in the
        // far corner instead.
        if (index % 2 == 0) {
            chest(level, x1 - 1, SUNKEN_FLOOR + 1, south ? z0 + 1 : z1 - 1,
                    south ? Direction.SOUTH : Direction.NORTH, ShoreLoot.Kind.SUNKEN_HOUSE, r);
        } else {
            set(level, x1 - 1, SUNKEN_FLOOR + 1, z1 - 1, Blocks.f_50453_.m_49966_());
        }
        // a lantern by the door
        set(level, cx, SUNKEN_FLOOR + 3, south ? z1 - 1 : z0 + 1,
                Blocks.f_50682_.m_49966_().m_61124_(LanternBlock.f_153459_, false));
    }

    /**
     * Rough weights: 35%, 25%, 18%, 14% and 8% in order.
     */
    private static BlockState oldBrick(RandomSource r) {
        float f = r.m_188501_();
        return f < 0.35F ? Blocks.f_50223_.m_49966_()
                : f < 0.60F ? Blocks.f_50222_.m_49966_()
                : f < 0.78F ? Blocks.f_50224_.m_49966_()
                : f < 0.92F ? Blocks.f_50378_.m_49966_()
                : Blocks.f_50079_.m_49966_();
    }

    private static BlockState street(RandomSource r) {
        float f = r.m_188501_();
        return f < 0.45F ? Blocks.f_50223_.m_49966_()
                : f < 0.70F ? Blocks.f_50224_.m_49966_()
                : f < 0.85F ? Blocks.f_49994_.m_49966_()
                : f < 0.95F ? Blocks.f_50377_.m_49966_()
                : Blocks.f_220864_.m_49966_();
    }

    // ========================= the Lighthouse =========================

    private static void ensureLighthouse(ServerLevel level) {
        RegionWorld world = shore(level);
        if (world.siteBuilt("lighthouse")) return;
        // The tile check reaches ten blocks past the tower radius, which is less than the headland
        // radius, so the outer rim may still fall in a tile that is not yet built.
        if (!tilesBuilt(level, LIGHT_X, LIGHT_Z, TOWER_R + 10)) return;
        buildLighthouse(level);
        world.markSite("lighthouse");
    }

    static void buildLighthouse(ServerLevel level) {
        long seed = shore(level).seed();
        int R = HEADLAND_R;

        // --- the rock island, falling away from the tower's foot ---
        for (int dx = -R - 1; dx <= R + 1; dx++) for (int dz = -R - 1; dz <= R + 1; dz++) {
            double d = Math.sqrt(dx * dx + dz * dz);
            int x = LIGHT_X + dx, z = LIGHT_Z + dz;
            RandomSource r = rand(seed, x, z, 201);
            // The coastline radius varies by up to one block either way on each column.
            double rim = R + (r.m_188501_() - 0.5) * 2.0;
            if (d > rim) continue; // jagged coastline
            int top;
            if (d <= TOWER_R + 3) top = HEADLAND_TOP;
            else {
                // t runs from 0 at the plateau edge, seven blocks out, to 1 at the radius. For
                // example, d = 12 gives t = 1 and a ridge of 10 blocks.
                double t = (d - (TOWER_R + 3)) / (R - (TOWER_R + 3));
                int ridge = (int) Math.round(t * 10);
                top = HEADLAND_TOP - ridge + r.m_188503_(2);
                // Clamped so the slope never rises above the crown or falls more than ten below
                // it.
                top = Math.max(HEADLAND_TOP - 10, Math.min(HEADLAND_TOP, top));
            }
            for (int y = 60; y <= top; y++) set(level, x, y, z, rock(r, y == top));
            // Clears up to one block above the tower floor so no earlier terrain is left inside
            // the tower's base.
            for (int y = top + 1; y <= TOWER_BASE + 1; y++)
                set(level, x, y, z, Blocks.f_50016_.m_49966_());
        }

        // the stair up the headland's north face, ending just outside the tower door
        BlockState step = Blocks.f_50194_.m_49966_()
                .m_61124_(StairBlock.f_56841_, Direction.SOUTH);
        for (int k = 0; k <= 11; k++) {
            // Twelve steps climbing from y 64 to 75 and moving south, ending on the row just north
            // of the tower wall at LIGHT_Z - 5.
            int y = 64 + k, z = LIGHT_Z - TOWER_R - 1 - 11 + k;
            for (int dx = -1; dx <= 1; dx++) {
                for (int ay = 60; ay < y; ay++) set(level, LIGHT_X + dx, ay, z, Blocks.f_50222_.m_49966_());
                set(level, LIGHT_X + dx, y, z, step);
                for (int ay = y + 1; ay <= y + 3; ay++) set(level, LIGHT_X + dx, ay, z, Blocks.f_50016_.m_49966_());
            }
        }

        // --- the tower: an octagonal shell with banded walls, a door, windows and three floors ---
        for (int py = TOWER_BASE; py <= DECK; py++) {
            for (int dx = -TOWER_R; dx <= TOWER_R; dx++) for (int dz = -TOWER_R; dz <= TOWER_R; dz++) {
                if (!inOctagon(dx, dz, TOWER_R)) continue;
                // A column is shell when it lies inside the radius-4 octagon but outside the
                // radius-3 one.
                boolean shell = !inOctagon(dx, dz, TOWER_R - 1);
                int x = LIGHT_X + dx, z = LIGHT_Z + dz;
                if (shell) {
                    // north wall: the two-high door off the stair
                    boolean door = dz == -TOWER_R && dx == 0 && (py == TOWER_BASE + 1 || py == TOWER_BASE + 2);
                    // windows on the four axes, every six blocks up
                    boolean window = (py - TOWER_BASE) % 6 == 3 && (dx == 0 || dz == 0);
                    // alternating four-block bands
                    boolean band = (py - TOWER_BASE) / 4 % 2 == 1;
                    set(level, x, py, z, door || window ? Blocks.f_50016_.m_49966_()
                            : band ? Blocks.f_50301_.m_49966_()
                            : Blocks.f_50287_.m_49966_());
                } else {
                    // Solid floors only at the ground, keeper's and deck levels; every other level
                    // inside the tower is cleared.
                    boolean floor = py == TOWER_BASE || py == KEEPER_FLOOR || py == DECK;
                    set(level, x, py, z, floor ? Blocks.f_50741_.m_49966_()
                            : Blocks.f_50016_.m_49966_());
                }
            }
        }
        // the ladder from the ground floor to the deck, with a solid column behind it
        BlockState ladder = Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.NORTH);
        // The ladder faces north and the column at LIGHT_Z + 3 is its support, so both run the
        // same height.
        for (int py = TOWER_BASE + 1; py <= DECK; py++) set(level, LIGHT_X, py, LIGHT_Z + 2, ladder);
        for (int py = TOWER_BASE + 1; py <= DECK; py++)
            set(level, LIGHT_X, py, LIGHT_Z + 3, Blocks.f_50287_.m_49966_());
        // lights on the way up, then the keeper's level: furnishings, a barrel, a lantern, a chest
        for (int py = TOWER_BASE + 1; py < KEEPER_FLOOR; py += 5)
            set(level, LIGHT_X - 2, py + 2, LIGHT_Z, Blocks.f_50681_.m_49966_());
        set(level, LIGHT_X - 2, KEEPER_FLOOR + 1, LIGHT_Z - 1, Blocks.f_50108_.m_49966_());
        set(level, LIGHT_X - 2, KEEPER_FLOOR + 1, LIGHT_Z, Blocks.f_50108_.m_49966_());
        set(level, LIGHT_X + 2, KEEPER_FLOOR + 1, LIGHT_Z - 2, Blocks.f_50624_.m_49966_());
        // The barrel and the chest take separate salts, so their loot rolls stay independent.
        barrel(level, LIGHT_X + 1, KEEPER_FLOOR + 1, LIGHT_Z - 2, ShoreLoot.Kind.LIGHTHOUSE, rand(seed, 3, 4, 204));
        set(level, LIGHT_X - 2, KEEPER_FLOOR + 4, LIGHT_Z + 1,
                Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        chest(level, LIGHT_X + 2, KEEPER_FLOOR + 1, LIGHT_Z + 2, Direction.WEST,
                ShoreLoot.Kind.LIGHTHOUSE, rand(seed, 3, 4, 203));

        // --- the lamp room above the deck: a walled octagon, a lamp column and a stepped roof ---
        for (int py = DECK + 1; py <= DECK + 5; py++) for (int dx = -TOWER_R; dx <= TOWER_R; dx++)
            for (int dz = -TOWER_R; dz <= TOWER_R; dz++) {
                if (!inOctagon(dx, dz, TOWER_R)) continue;
                boolean shell = !inOctagon(dx, dz, TOWER_R - 1);
                int x = LIGHT_X + dx, z = LIGHT_Z + dz;
                BlockState s = Blocks.f_50016_.m_49966_();
                if (shell) s = py == DECK + 1 ? Blocks.f_50479_.m_49966_()
                        : py == DECK + 5 ? Blocks.f_152575_.m_49966_()
                        : Blocks.f_50185_.m_49966_();
                set(level, x, py, z, s);
            }
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            boolean core = dx == 0 && dz == 0;
            set(level, LIGHT_X + dx, DECK + 1, LIGHT_Z + dz,
                    core ? Blocks.f_50225_.m_49966_() : Blocks.f_50016_.m_49966_());
        }
        // the lamp column
        set(level, LIGHT_X, DECK + 2, LIGHT_Z, Blocks.f_50386_.m_49966_());
        set(level, LIGHT_X, DECK + 3, LIGHT_Z, Blocks.f_50701_.m_49966_());
        set(level, LIGHT_X, DECK + 4, LIGHT_Z, Blocks.f_50386_.m_49966_());
        // Three stepped roof layers shrinking from radius 3 to 1.
        for (int py = 0; py < 3; py++) {
            int rr = 3 - py;
            for (int dx = -rr; dx <= rr; dx++) for (int dz = -rr; dz <= rr; dz++)
                if (inOctagon(dx, dz, rr))
                    set(level, LIGHT_X + dx, DECK + 6 + py, LIGHT_Z + dz, Blocks.f_152575_.m_49966_());
        }
        set(level, LIGHT_X, DECK + 9, LIGHT_Z, Blocks.f_152587_.m_49966_());
        // the ladder's top rung through the deck floor
        set(level, LIGHT_X, DECK, LIGHT_Z + 2, ladder);
    }

    private static boolean inOctagon(int dx, int dz, int r) {
        // A corner is cut once |dx| + |dz| passes r + r/2; for r = 4 the limit is 6, so (4, 3) is
        // cut and (4, 2) is kept.
        return Math.abs(dx) <= r && Math.abs(dz) <= r && Math.abs(dx) + Math.abs(dz) <= r + r / 2;
    }

    private static BlockState rock(RandomSource r, boolean top) {
        float f = r.m_188501_();
        if (top) return f < 0.5F ? Blocks.f_50069_.m_49966_()
                : f < 0.75F ? Blocks.f_50079_.m_49966_() : Blocks.f_49994_.m_49966_();
        return f < 0.45F ? Blocks.f_50069_.m_49966_()
                : f < 0.70F ? Blocks.f_50334_.m_49966_()
                : f < 0.88F ? Blocks.f_152496_.m_49966_() : Blocks.f_50228_.m_49966_();
    }

    // --- placement helpers (flag 2: no neighbour updates) ---

    private static void barrel(ServerLevel level, int x, int y, int z, ShoreLoot.Kind kind, RandomSource r) {
        BlockPos pos = new BlockPos(x, y, z);
        level.m_7731_(pos, Blocks.f_50618_.m_49966_(), 2);
        // Fills the container only when a barrel block entity is present at the position; the
        // container is emptied first so that a rebuild never stacks loot on top of old contents.
        if (level.m_7702_(pos) instanceof BarrelBlockEntity b) {
            b.m_6211_();
            b.m_59626_(ShoreLoot.table(kind), r.m_188505_());
        }
    }

    private static void chest(ServerLevel level, int x, int y, int z, Direction facing,
                              ShoreLoot.Kind kind, RandomSource r) {
        BlockPos pos = new BlockPos(x, y, z);
        level.m_7731_(pos, Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, facing), 2);
        if (level.m_7702_(pos) instanceof ChestBlockEntity c) {
            c.m_6211_();
            ShoreLoot.loot(kind).accept(c, r);
        }
    }

    private static void set(ServerLevel level, int x, int y, int z, BlockState state) {
        level.m_7731_(new BlockPos(x, y, z), state, 2);
    }

    /**
     * The salt separates the uses of one column: 101 for the street, 201 for the rock, and 110
     * plus the index for each house.
     */
    private static RandomSource rand(long seed, int x, int z, int salt) {
        return RandomSource.m_216335_(ShoreBuilder.hash(seed, x, z, salt));
    }
}
