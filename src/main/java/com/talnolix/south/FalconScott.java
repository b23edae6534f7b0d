package com.talnolix.south;

import com.talnolix.clan.SpawnVillage;
import com.talnolix.config.SoulConfig;
import com.talnolix.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The walled fort of the southern quadrant: the ground slab, the walls and corner towers, the
 * court, the Soul Forge and Waygate, the great hall, barracks, the dock yard, the pier and its
 * ship. Also builds the overworld harbour.
 * See {@link SouthernQuadrant} for the location and gate.
 */
public final class FalconScott {

    private FalconScott() {}

    // ---- Layout -------------------------------------------------------

    public static final int GROUND = 70;
    public static final int WALL = 40;
    public static final int PLATFORM = 48;

    public static final BlockPos CENTRE = new BlockPos(0, GROUND, 0);
    public static final BlockPos ARRIVAL = new BlockPos(0, GROUND, -58);
    public static final BlockPos CAPTAIN = new BlockPos(0, GROUND, -61);
    public static final BlockPos SOUL_FORGE = new BlockPos(9, GROUND, -6);
    public static final BlockPos WAYGATE = new BlockPos(-9, GROUND, -6);
    public static final BlockPos TABLE = new BlockPos(0, GROUND, 24);
    public static final BlockPos QUARTERMASTER = new BlockPos(0, GROUND, 26);
    public static final BlockPos DOCK_YARD = new BlockPos(16, GROUND, -34);
    public static final BlockPos DOCK_BELL = new BlockPos(16, GROUND, -34);
    public static final BlockPos SOUTH_GATE = new BlockPos(0, GROUND, 42);

    // ---- The build -----------------------------------------------------

    private static void set(ServerLevel level, int x, int y, int z, BlockState state) {
        // Flag 18 sends the change to clients but skips neighbour updates, so placed blocks don't
        // pop or update one another during the build.
        level.m_7731_(new BlockPos(x, y, z), state, 18);
    }

    private static void set(ServerLevel level, int x, int y, int z, Block block) {
        set(level, x, y, z, block.m_49966_());
    }

    private static void fill(ServerLevel level, int x0, int y0, int z0, int x1, int y1, int z1, BlockState state) {
        int minX = Math.min(x0, x1), maxX = Math.max(x0, x1);
        int minY = Math.min(y0, y1), maxY = Math.max(y0, y1);
        int minZ = Math.min(z0, z1), maxZ = Math.max(z0, z1);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    set(level, x, y, z, state);
                }
            }
        }
    }

    private static void fill(ServerLevel level, int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        fill(level, x0, y0, z0, x1, y1, z1, block.m_49966_());
    }

    /** Sets every non-air block in the box to air. */
    private static void clear(ServerLevel level, int x0, int y0, int z0, int x1, int y1, int z1) {
        BlockState air = Blocks.f_50016_.m_49966_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) {
                    pos.m_122178_(x, y, z);
                    // Air is skipped so untouched air costs no write.
                    if (!level.m_8055_(pos).m_60795_()) {
                        level.m_7731_(pos, air, 18);
                    }
                }
            }
        }
    }

    private static BlockState lit(Block campfire) {
        return campfire.m_49966_().m_61124_(CampfireBlock.f_51227_, true);
    }

    /**
     * The build split into steps, so a caller can run them one at a time; {@code done} runs last.
     */
    public static List<Runnable> steps(ServerLevel level, Runnable done) {
        List<Runnable> list = new ArrayList<>();

        // Load the chunks under the fort before any block is placed.
        list.add(() -> {
            // Chunks -5..4 by -6..4 cover block x -80..79 and z -96..79, which takes in the ground
            // slab and the pier and ship out to z = -74.
            for (int cx = -5; cx <= 4; cx++) {
                for (int cz = -6; cz <= 4; cz++) {
                    level.m_6325_(cx, cz);
                }
            }
        });

        // Clear the air above the site and lay the ground: stone under a top layer, four
        // columns of x per step.
        final int base = GROUND - 1;
        // Each step handles four columns of x, -48..-45 and so on up to 48, which makes 25 steps;
        // the last is only x = 48, because of the min.
        for (int ringX = -48; ringX <= 48; ringX += 4) {
            final int x0 = ringX, x1 = Math.min(48, ringX + 3);
            list.add(() -> {
                clear(level, x0, GROUND, -48, x1, GROUND + 44, 48);
                // Stone fills from base - 14 to base - 1 under the single top layer at base.
                fill(level, x0, base - 14, -48, x1, base - 1, 48, Blocks.f_50069_);
                fill(level, x0, base, -48, x1, base, 48, Blocks.f_50127_);
            });
        }

        // Then the walls, court, buildings and pier.
        list.add(() -> buildRest(level));
        // done is appended after buildRest, so it runs only when every block step has run in list
        // order.
        list.add(done);
        return list;
    }

    /** Runs every build step at once. */
    public static void build(ServerLevel level) {
        for (Runnable step : steps(level, () -> {})) step.run();
    }

    static void buildRest(ServerLevel level) {
        final int base = GROUND - 1;

        // ---- the floor: the two streets and the court ----
        fill(level, -2, base, -40, 2, base, 40, Blocks.f_50222_);            // the north-south street
        fill(level, -40, base, -2, 40, base, 2, Blocks.f_50222_);            // the cross street
        fill(level, -7, base, -7, 7, base, 7, Blocks.f_50387_);              // the citadel court

        // ---- the walls: eight blocks high, crenels on top, a campfire every ten blocks ----
        for (int i = -40; i <= 40; i++) {
            // Each i marks one point on all four sides; corners are visited twice but get the same
            // blocks.
            for (int[] ring : new int[][]{{i, -40}, {i, 40}, {-40, i}, {40, i}}) {
                fill(level, ring[0], GROUND, ring[1], ring[0], GROUND + 7, ring[1], Blocks.f_50222_);
                // Even i gets a crenel; where i mod 10 is 5 the campfire replaces it, since those
                // i are odd.
                if ((i & 1) == 0) {
                    set(level, ring[0], GROUND + 8, ring[1], Blocks.f_50609_);   // crenel
                }
                if (Math.floorMod(i, 10) == 5) {
                    set(level, ring[0], GROUND + 8, ring[1], lit(Blocks.f_50683_));
                }
            }
        }
        // The four corner towers.
        for (int[] corner : new int[][]{{-40, -40}, {40, -40}, {-40, 40}, {40, 40}}) {
            fill(level, corner[0] - 2, GROUND, corner[1] - 2, corner[0] + 2, GROUND + 11, corner[1] + 2, Blocks.f_152589_);
            set(level, corner[0], GROUND + 12, corner[1], lit(Blocks.f_50684_));
        }
        // The two gates, north and south.
        for (int z : new int[]{-40, 40}) {
            // Opens a 5 wide, 4 high passage through each wall at x -2..2.
            clear(level, -2, GROUND, z, 2, GROUND + 3, z);
        }

        // ---- the court: a central campfire ringed by four blocks, and lit posts along the streets ----
        set(level, 0, GROUND, 0, lit(Blocks.f_50683_));
        for (int[] brazier : new int[][]{{-1, -1}, {1, -1}, {-1, 1}, {1, 1}}) {
            set(level, brazier[0], GROUND, brazier[1], Blocks.f_50411_);
        }
        // d takes 10, 22 and 34, so there are three rings of eight posts.
        for (int d = 10; d <= 35; d += 12) {
            for (int[] post : new int[][]{{4, d}, {-4, d}, {4, -d}, {-4, -d}, {d, 4}, {d, -4}, {-d, 4}, {-d, -4}}) {
                set(level, post[0], GROUND, post[1], Blocks.f_50609_);
                set(level, post[0], GROUND + 1, post[1], lit(Blocks.f_50683_));
            }
        }

        // ---- the Soul Forge and the Waygate ----
        fill(level, 7, GROUND + 3, -8, 11, GROUND + 3, -4, Blocks.f_50399_);
        fill(level, 7, GROUND, -8, 7, GROUND + 2, -8, Blocks.f_50000_);
        fill(level, 11, GROUND, -8, 11, GROUND + 2, -8, Blocks.f_50000_);
        fill(level, 7, GROUND, -4, 7, GROUND + 2, -4, Blocks.f_50000_);
        fill(level, 11, GROUND, -4, 11, GROUND + 2, -4, Blocks.f_50000_);
        set(level, SOUL_FORGE.m_123341_(), GROUND, SOUL_FORGE.m_123343_(), ModBlocks.SOUL_FORGE.get());

        for (int dx : new int[]{-2, 2}) {
            fill(level, WAYGATE.m_123341_() + dx, GROUND, WAYGATE.m_123343_(),
                    WAYGATE.m_123341_() + dx, GROUND + 3, WAYGATE.m_123343_(), Blocks.f_50723_);
        }
        fill(level, WAYGATE.m_123341_() - 2, GROUND + 4, WAYGATE.m_123343_(),
                WAYGATE.m_123341_() + 2, GROUND + 4, WAYGATE.m_123343_(), Blocks.f_50723_);
        set(level, WAYGATE.m_123341_(), GROUND, WAYGATE.m_123343_(), Blocks.f_50729_);

        // ---- the great hall, to the south ----
        hall(level);

        // ---- the barracks ----
        barracks(level, 14, -30, 30, -20);   // northeast
        barracks(level, -30, 20, -14, 30);   // southwest
        barracks(level, 14, 20, 30, 30);     // southeast

        // ---- the dock yard and its pier ----
        yard(level);
        pier(level);
    }

    private static void hall(ServerLevel level) {
        // The hall stretches z 16..30, so TABLE at z 24 and QUARTERMASTER at 26 stand inside it.
        int x0 = -7, x1 = 7, z0 = 16, z1 = 30;
        int roof = GROUND + 5;
        fill(level, x0, base(), z0, x1, base(), z1, Blocks.f_50741_);
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                if (edge) {
                    // Corner columns get one block and the rest of the walls another; the inner
                    // area is left open below the roof.
                    fill(level, x, GROUND, z, x, roof - 1, z,
                            (x == x0 || x == x1) && (z == z0 || z == z1) ? Blocks.f_50000_.m_49966_()
                                    : Blocks.f_50222_.m_49966_());
                }
                set(level, x, roof, z, Blocks.f_50745_);
            }
        }
        // One door, facing the court.
        clear(level, -1, GROUND, z0, 1, GROUND + 2, z0);
        // Wall lights along both sides, and the table in the middle.
        for (int x : new int[]{x0, x1}) {
            for (int z = z0 + 3; z < z1; z += 4) {
                set(level, x, GROUND + 2, z, Blocks.f_50185_);
            }
        }
        set(level, TABLE.m_123341_(), GROUND, TABLE.m_123343_(), Blocks.f_50621_);
        set(level, -5, GROUND, 28, lit(Blocks.f_50683_));
        set(level, 5, GROUND, 28, lit(Blocks.f_50683_));
        set(level, -5, GROUND, 18, Blocks.f_50618_);
        set(level, 5, GROUND, 18, Blocks.f_50618_);
        // Hanging lanterns under the roof.
        for (int x = -4; x <= 4; x += 4) {
            set(level, x, roof - 1, 23, Blocks.f_50681_.m_49966_()
                    .m_61124_(BlockStateProperties.f_61435_, true));
        }
    }

    private static int base() {
        return GROUND - 1;
    }

    /** A walled, roofed block with one door on the side nearer the centre and a campfire inside. */
    private static void barracks(ServerLevel level, int x0, int z0, int x1, int z1) {
        int roof = GROUND + 4;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                if (edge) {
                    fill(level, x, GROUND, z, x, roof - 1, z, Blocks.f_50741_);
                }
                set(level, x, roof, z, Blocks.f_50399_);
            }
        }
        int mx = (x0 + x1) / 2;
        // The door goes on whichever z edge is nearer z = 0. The mod picks z0 when both are
        // equally far.
        int door = Math.abs(z0) < Math.abs(z1) ? z0 : z1;
        clear(level, mx, GROUND, door, mx, GROUND + 1, door);
        set(level, mx, GROUND, (z0 + z1) / 2, lit(Blocks.f_50683_));
    }

    private static void yard(ServerLevel level) {
        int x0 = DOCK_YARD.m_123341_() - 6, x1 = DOCK_YARD.m_123341_() + 6;
        int z0 = DOCK_YARD.m_123343_() - 4, z1 = DOCK_YARD.m_123343_() + 5;
        fill(level, x0, base(), z0, x1, base(), z1, Blocks.f_50741_);
        for (int x = x0; x <= x1; x++) {
            set(level, x, GROUND, z1, Blocks.f_50479_);
        }
        for (int z = z0; z <= z1; z++) {
            set(level, x0, GROUND, z, Blocks.f_50479_);
            set(level, x1, GROUND, z, Blocks.f_50479_);
        }
        set(level, DOCK_YARD.m_123341_(), GROUND, z1, Blocks.f_50016_); // opening in the fence
        set(level, DOCK_BELL.m_123341_(), GROUND, DOCK_BELL.m_123343_(),
                Blocks.f_50680_.m_49966_().m_61124_(BlockStateProperties.f_61377_, BellAttachType.FLOOR));
    }

    /**
     * The pier runs north out of the gate at z = -40. Every fourth plank row gets piles on both
     * sides, reaching down through air or fluid until they meet solid ground (at most 23 blocks),
     * topped with a post and a lantern. The ship lies at its end.
     */
    private static void pier(ServerLevel level) {
        int base = base();
        clear(level, -3, GROUND, -63, 3, GROUND + 6, -41);
        for (int z = -62; z <= -41; z++) {
            fill(level, -2, base, z, 2, base, z, Blocks.f_50741_);
            // For negative z, Java % gives 0 only at multiples of 4: -60, -56, -52, -48, -44.
            if (z % 4 == 0) {
                for (int x : new int[]{-2, 2}) {
                    int y = base - 1;
                    // Piles extend down while the block is air or holds fluid, at most 23 blocks,
                    // so over a deep drop they stop short of ground.
                    while (y > base - 24 && (level.m_8055_(new BlockPos(x, y, z)).m_60795_()
                            || !level.m_6425_(new BlockPos(x, y, z)).m_76178_())) {
                        set(level, x, y--, z, Blocks.f_50000_);
                    }
                    set(level, x, GROUND, z, Blocks.f_50479_);
                    set(level, x, GROUND + 1, z, Blocks.f_50681_);
                }
            }
        }
        // Deck centre z -67 with a length of 7 puts the ship's hull at x -7..7. The safe zone
        // reaches z -72 and |x| 8 to cover it.
        ship(level, new BlockPos(0, GROUND, -67), true);
    }

    /**
     * A small ship with its deck at {@code deck}: fifteen blocks long along x (or z), a tapered
     * hull, a rail round the edge, a mast and a sail.
     */
    public static void ship(ServerLevel level, BlockPos deck, boolean alongX) {
        int y = deck.m_123342_();
        int length = 7, halfBeam = 2;
        for (int i = -length; i <= length; i++) {
            // Beam widths: 2 in the middle, 1 for the two rows before each tip, 0 at the tip
            // itself; so the hull is 15 long.
            int beam = Math.abs(i) == length ? 0 : (Math.abs(i) >= length - 2 ? 1 : halfBeam);
            for (int side = -beam; side <= beam; side++) {
                int x = deck.m_123341_() + (alongX ? i : side);
                int z = deck.m_123343_() + (alongX ? side : i);
                // Clears ten blocks above each deck cell so no terrain cuts through the mast or
                // sail.
                clear(level, x, y, z, x, y + 9, z);
                set(level, x, y - 1, z, Blocks.f_50741_);
                set(level, x, y - 2, z, Blocks.f_50745_);
                // The third hull layer is narrower than the deck except at the tip.
                if (Math.abs(side) < beam || beam == 0) {
                    set(level, x, y - 3, z, Blocks.f_50745_);
                }
                if (Math.abs(side) == beam) {
                    set(level, x, y, z, Blocks.f_50483_);
                }
            }
        }
        int mastX = deck.m_123341_() + (alongX ? 1 : 0);
        int mastZ = deck.m_123343_() + (alongX ? 0 : 1);
        fill(level, mastX, y, mastZ, mastX, y + 9, mastZ, Blocks.f_50000_);
        // The sail, with its corners cut off.
        for (int side = -3; side <= 3; side++) {
            for (int height = 3; height <= 8; height++) {
                // Drops the four corners of the 7 by 6 sail.
                if (Math.abs(side) == 3 && (height == 3 || height == 8)) {
                    continue;
                }
                set(level, mastX + (alongX ? 1 : side), y + height, mastZ + (alongX ? side : 1), Blocks.f_50041_);
            }
        }
        // A lantern near one end, and a gap in the side rail for boarding.
        set(level, deck.m_123341_() + (alongX ? -length + 1 : 0), y,
                deck.m_123343_() + (alongX ? 0 : -length + 1), Blocks.f_50681_);
        int gapX = deck.m_123341_() + (alongX ? 0 : -halfBeam);
        int gapZ = deck.m_123343_() + (alongX ? halfBeam : 0);
        set(level, gapX, y, gapZ, Blocks.f_50016_);
    }

    /* ------------------------------------------------------------------ */
    /* The overworld harbour                                               */
    /* ------------------------------------------------------------------ */

    /**
     * Whether at least a fifth of the sampled surface east of the harbour site is fluid.
     */
    private static boolean openWater(ServerLevel overworld, int x0, int z0) {
        int wet = 0, total = 0;
        // Sample every second block of a 41 by 45 area.
        for (int x = x0 + 8; x <= x0 + 48; x += 2) {
            for (int z = z0 - 20; z <= z0 + 24; z += 2) {
                // Height minus one is the top block, so fluid at the surface counts.
                int y = overworld.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                total++;
                if (!overworld.m_6425_(new BlockPos(x, y, z)).m_76178_()) {
                    wet++;
                }
            }
        }
        // Integer test for wet / total >= 1/5; for example 21 of 105 samples passes.
        return wet * 5 >= total;
    }

    /**
     * Builds the harbour near the overworld spawn and returns the spot for its master: a pier and
     * a ship, or, when the config requires water and none is found, only a small post and bell.
     */
    public static BlockPos harbour(ServerLevel overworld) {
        BlockPos origin = overworld.m_220360_();
        // A ground height from SpawnVillage takes precedence over the local heightmap for every
        // placement below.
        Integer y = SpawnVillage.groundY(overworld.m_7654_());
        int x0 = origin.m_123341_() + 86;
        int z0 = origin.m_123343_() + 8;

        // Load the chunks around the site before building.
        for (int cx = (x0 - 4) >> 4; cx <= (x0 + 24) >> 4; cx++) {
            for (int cz = (z0 - 4) >> 4; cz <= (z0 + 16) >> 4; cz++) {
                overworld.m_6325_(cx, cz);
            }
        }
        int deck = y != null ? y : overworld.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x0, z0);

        if (SoulConfig.HARBOUR_NEEDS_WATER.get() && !openWater(overworld, x0, z0)) {
            // No water: a post with a lantern and a bell on dry ground instead.
            int gx = origin.m_123341_() + 72, gz = origin.m_123343_() + 5;
            int gy = y != null ? y : overworld.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, gx, gz);
            set(overworld, gx + 1, gy, gz + 1, Blocks.f_50479_);
            set(overworld, gx + 1, gy + 1, gz + 1, Blocks.f_50479_);
            set(overworld, gx + 1, gy + 2, gz + 1, Blocks.f_50681_);
            set(overworld, gx - 1, gy, gz + 1, Blocks.f_50618_);
            set(overworld, gx - 1, gy + 1, gz + 1, Blocks.f_50680_);
            // Master position for the dry fallback.
            return new BlockPos(gx, gy, gz);
        }

        int base = deck - 1;
        // The pier: planks one below deck level, piles every fourth row.
        clear(overworld, x0, deck, z0, x0 + 20, deck + 5, z0 + 4);
        for (int x = x0; x <= x0 + 20; x++) {
            fill(overworld, x, base, z0, x, base, z0 + 4, Blocks.f_50741_);
            if ((x - x0) % 4 == 0) {
                for (int z : new int[]{z0, z0 + 4}) {
                    int yy = base - 1;
                    while (yy > base - 24 && (overworld.m_8055_(new BlockPos(x, yy, z)).m_60795_()
                            || !overworld.m_6425_(new BlockPos(x, yy, z)).m_76178_())) {
                        set(overworld, x, yy--, z, Blocks.f_50000_);
                    }
                    set(overworld, x, deck, z, Blocks.f_50479_);
                    set(overworld, x, deck + 1, z, Blocks.f_50681_);
                }
            }
        }
        // The ship lies alongside the pier.
        ship(overworld, new BlockPos(x0 + 12, deck, z0 + 7), true);
        // Master stands on the pier planks.
        return new BlockPos(x0 + 3, deck, z0 + 2);
    }

    /** Where a player arrives at the harbour, two blocks west of its master. */
    public static BlockPos harbourArrival(BlockPos master) {
        return master.m_7918_(-2, 0, 0);
    }

    // ---- Back toward the city? ----------------------------------------

    /** Whether a position is sheltered: inside the walls, or on the pier. */
    public static boolean safe(BlockPos pos) {
        // Inside the walls, the walls included.
        if (Math.abs(pos.m_123341_()) <= 40 && Math.abs(pos.m_123343_()) <= 40) {
            return true;
        }
        // The pier and ship beyond the gate at z = -40.
        if (Math.abs(pos.m_123341_()) <= 8 && pos.m_123343_() < -40 && pos.m_123343_() >= -72) {
            return true;
        }
        return false;
    }

    /** The direction facing the city. */
    public static Direction facingCity() {
        return Direction.SOUTH;
    }
}
