package com.talnolix.kingdom;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Raises the Kingdom of Hope's four zones on its flat ground (the surface at y -1, so everything
 * stands from y 0): the walled city in the central valley with Hope's temple, its wish altar and
 * the bell; the Tower to the north; the two villages; and the Chainworks. Each zone is built once
 * ({@link KingdomOfHope#ensureBuilt}). The geometry is fixed here, so the rest of the Kingdom can
 * ask where things stand.
 */
public final class KingdomBuilder {

    /** The Tower's centre at ground level, north of the city at the end of the road. */
    public static final BlockPos TOWER = new BlockPos(0, 0, -130);
    /** The two villages' wells. */
    public static final BlockPos VILLAGE_A = new BlockPos(-150, 0, 40);
    public static final BlockPos VILLAGE_B = new BlockPos(140, 0, 120);
    /** The Chainworks' yard centre. */
    public static final BlockPos CHAINWORKS = new BlockPos(-150, 0, -140);

    /** The city wall's outer line; the four gates are on the axes, five blocks wide. */
    private static final int WALL = 47;
    /** Tower radius; the wall is its outermost ring. */
    private static final int TOWER_R = 11;
    /** Tower floors are this high: floor n's slab is at y 8(n-1), so it is walked at 8(n-1)+1. */
    private static final int FLOOR = 8;
    /** Five floors under the roof. */
    private static final int FLOORS = 5;
    /** The block that closes the stair into the fifth floor until every floor below is freed. */
    private static final BlockState SEAL = Blocks.f_50723_.m_49966_();

    /** Block-update flags for building: tell clients, skip neighbour updates. */
    private static final int FLAGS = 2;

    private KingdomBuilder() {}

    // ---------------------------------------------------------------- geometry ----

    /** The Tower floor a y lies on: 1 for y 1 to 8, 2 for 9 to 16, and so on; 0 at the ground. */
    public static int floorOf(int y) {
        // floorDiv, not /, so y below 1 rounds down. y 0 gives 0, y 8 gives 1 (a slab counts with
        // the floor under it), y 9 gives 2, and y -9 gives -1.
        return Math.floorDiv(y - 1, FLOOR) + 1;
    }

    /** Inside the Tower's round walls, from its ground slab to its roof. */
    public static boolean inTower(BlockPos p) {
        int dx = p.m_123341_() - TOWER.m_123341_(), dz = p.m_123343_() - TOWER.m_123343_();
        // This is the same disc test tower() builds with, wall ring included. 11² = 121, so (8, 8)
        // at 128 is outside; y runs from 0 up to the roof slab at 40.
        return dx * dx + dz * dz <= TOWER_R * TOWER_R && p.m_123342_() >= 0 && p.m_123342_() <= FLOOR * FLOORS;
    }

    /** Just outside the Tower's door, on the road from the city. */
    public static BlockPos towerGate() {
        // Two past the radius: -130 + 13 = -117. That is beyond the door cut at -120 to -119 and
        // on the road, which starts at -118.
        return TOWER.m_7918_(0, 0, TOWER_R + 2);
    }

    /** The gold block on the temple's dais. */
    public static BlockPos wishAltar() {
        // Must match the block temple() sets on the centre of the dais.
        return new BlockPos(0, 1, -13);
    }

    // ---------------------------------------------------------------- the city ----

    /** The valley: a paved square inside a wall with four gates, the temple, the bell and houses. */
    public static void city(ServerLevel k) {
        // Paves -45 to 45; the wall takes the outer two lines, 46 and 47, on each side.
        fill(k, -WALL + 2, -1, -WALL + 2, WALL - 2, -1, WALL - 2, Blocks.f_50222_);
        // The two roads cross at the square's centre and run out through the gates.
        fill(k, -2, -1, -WALL, 2, -1, WALL, Blocks.f_50387_);
        fill(k, -WALL, -1, -2, WALL, -1, 2, Blocks.f_50387_);
        // t runs from 46 to 47 for a two-thick wall, and corners are written twice with the same
        // block. Gateways at |i| <= 2 match the five-wide roads. The crenel test (i & 1) is two's
        // complement, so odd negatives like -47 are skipped too.
        for (int i = -WALL; i <= WALL; i++) {
            for (int t = WALL - 1; t <= WALL; t++) {
                wallColumn(k, i, -t, Math.abs(i) <= 2);
                wallColumn(k, i, t, Math.abs(i) <= 2);
                wallColumn(k, -t, i, Math.abs(i) <= 2);
                wallColumn(k, t, i, Math.abs(i) <= 2);
            }
            // Crenels on the outer line, every other block.
            if ((i & 1) == 0) {
                set(k, i, 6, -WALL, Blocks.f_50222_);
                set(k, i, 6, WALL, Blocks.f_50222_);
                set(k, -WALL, 6, i, Blocks.f_50222_);
                set(k, WALL, 6, i, Blocks.f_50222_);
            }
        }
        // After the roads: the temple's floor must overwrite the north road where the two meet.
        temple(k);
        belfry(k);
        // Each house spans its centre ±3, so these centres keep clear of the roads, the temple,
        // the belfry and the wall.
        for (int[] h : new int[][]{{-22, -22}, {22, -22}, {-22, 22}, {22, 22}, {-34, 12}, {34, -12}}) {
            house(k, h[0], h[1]);
        }
    }

    /** One column of the city wall, six high; in a gateway only the lintel above head height. */
    private static void wallColumn(ServerLevel k, int x, int z, boolean gateway) {
        // Rows 0 to 3 stay open in a gateway (four high), and rows 4 and 5 form the lintel.
        for (int y = 0; y <= 5; y++) {
            set(k, x, y, z, gateway && y <= 3 ? Blocks.f_50016_ : y == 0 ? Blocks.f_50223_ : Blocks.f_50222_);
        }
    }

    /**
     * Hope's temple north of the square: white walls thirteen high under a flat roof the Herald
     * alights on, a door to the square, and the wish altar on a dais at the back.
     */
    private static void temple(ServerLevel k) {
        fill(k, -7, -1, -16, 7, -1, -2, Blocks.f_50472_);
        for (int x = -7; x <= 7; x++) {
            for (int z = -16; z <= -2; z++) {
                boolean edge = Math.abs(x) == 7 || z == -16 || z == -2;
                boolean corner = Math.abs(x) == 7 && (z == -16 || z == -2);
                // Walls run from y 0 to 12 and the roof sits at 13, hence thirteen high.
                for (int y = 0; y <= 12; y++) {
                    Block b;
                    if (!edge) b = Blocks.f_50016_;
                    else if (corner) b = Blocks.f_50283_;
                    // The door, three wide and four high, faces the square.
                    else if (z == -2 && Math.abs(x) <= 1 && y <= 3) b = Blocks.f_50016_;
                    // Windows high on the long sides.
                    else if (Math.abs(x) == 7 && y >= 5 && y <= 7 && Math.floorMod(z, 4) == 0) b = Blocks.f_50147_;
                    else b = Blocks.f_50714_;
                    set(k, x, y, z, b);
                }
                set(k, x, 13, z, Blocks.f_50472_);
            }
        }
        // Lights hung under the roof.
        for (int[] l : new int[][]{{-4, -5}, {4, -5}, {-4, -12}, {4, -12}}) set(k, l[0], 12, l[1], Blocks.f_50141_);
        // A one-high three-by-three dais centred on z -13, so the altar at y 1 sits on top of it.
        fill(k, -1, 0, -14, 1, 0, -12, Blocks.f_152497_);
        set(k, 0, 1, -13, Blocks.f_50074_);
    }

    /** The bell on its pedestal south of the square's centre, under a small roof on four posts. */
    private static void belfry(ServerLevel k) {
        for (int[] p : new int[][]{{-2, 5}, {2, 5}, {-2, 9}, {2, 9}}) fill(k, p[0], 0, p[1], p[0], 4, p[1], Blocks.f_50609_);
        fill(k, -2, 5, 5, 2, 5, 9, Blocks.f_50411_);
        // The pedestal is three high (y 0 to 2), so the block above it goes at y 3.
        fill(k, 0, 0, 7, 0, 2, 7, Blocks.f_50225_);
        set(k, 0, 3, 7, Blocks.f_50680_);
    }

    /** A seven-by-seven house with log corners, windows, a door on its south side and a flat roof. */
    private static void house(ServerLevel k, int cx, int cz) {
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                boolean edge = Math.abs(x) == 3 || Math.abs(z) == 3;
                boolean corner = Math.abs(x) == 3 && Math.abs(z) == 3;
                set(k, cx + x, -1, cz + z, Blocks.f_50705_);
                for (int y = 0; y <= 3; y++) {
                    Block b;
                    if (!edge) b = Blocks.f_50016_;
                    else if (corner) b = Blocks.f_49999_;
                    else if (z == 3 && x == 0 && y <= 1) b = Blocks.f_50016_;
                    else if (y == 1 && (x == 0 || z == 0)) b = Blocks.f_50185_;
                    else b = Blocks.f_50705_;
                    set(k, cx + x, y, cz + z, b);
                }
                set(k, cx + x, 4, cz + z, Blocks.f_50741_);
            }
        }
        set(k, cx, 3, cz, Blocks.f_50681_);
    }

    // ---------------------------------------------------------------- the Tower ----

    /**
     * The Tower: a round keep of five floors with a stair along its east side from each floor to
     * the next, lights in every floor, window slits, and a door facing the city. The stair into
     * the fifth floor stays sealed until {@link #unseal}. The road runs from the city's north gate
     * to its door.
     */
    public static void tower(ServerLevel k) {
        int tx = TOWER.m_123341_(), tz = TOWER.m_123343_(), top = FLOOR * FLOORS;
        // The road runs from z -118, just outside the door, to -48, one short of the city wall at
        // -47.
        fill(k, -2, -1, tz + TOWER_R + 1, 2, -1, -WALL - 1, Blocks.f_50387_);
        for (int dx = -TOWER_R; dx <= TOWER_R; dx++) {
            for (int dz = -TOWER_R; dz <= TOWER_R; dz++) {
                int d2 = dx * dx + dz * dz;
                if (d2 > TOWER_R * TOWER_R) continue;
                // Only the outer shell, 100 < d² <= 121, is wall.
                boolean wall = d2 > (TOWER_R - 1) * (TOWER_R - 1);
                set(k, tx + dx, -1, tz + dz, Blocks.f_50222_);
                for (int y = 0; y <= top; y++) {
                    Block b;
                    if (wall) {
                        // Slits on the four sides, two high, in every floor.
                        boolean slit = (dx == 0 || dz == 0) && Math.floorMod(y, FLOOR) >= 4 && Math.floorMod(y, FLOOR) <= 5;
                        // Wall rows at slab height (y a multiple of 8) get the floor-line block;
                        // the slits sit 4 and 5 above each slab.
                        b = slit ? Blocks.f_50183_ : y % FLOOR == 0 ? Blocks.f_50225_ : Blocks.f_50222_;
                    } else if (y % FLOOR == 0) {
                        // Four lights set in every floor.
                        b = (Math.abs(dx) == 5 && Math.abs(dz) == 5) ? Blocks.f_50141_ : Blocks.f_50470_;
                    } else {
                        b = Blocks.f_50016_;
                    }
                    set(k, tx + dx, y, tz + dz, b);
                }
            }
        }
        // The door, three wide and three high, on the side facing the city.
        fill(k, tx - 1, 1, tz + TOWER_R - 1, tx + 1, 3, tz + TOWER_R, Blocks.f_50016_);
        // Stairs join floor f to f + 1 for f from 1 to 4; nothing climbs past floor five, whose
        // ceiling is the roof.
        for (int f = 1; f < FLOORS; f++) {
            // Floor f's slab. The steps climb from y0 + 1 to y0 + 7 at x tx + 8, z tz - 4 to tz +
            // 2, well inside the wall (8² + 4² = 80).
            int y0 = (f - 1) * FLOOR;
            // Seven steps up the east side; the eighth is the next floor itself.
            for (int i = 0; i < FLOOR - 1; i++) set(k, tx + 8, y0 + 1 + i, tz - 4 + i, Blocks.f_50222_);
            // The opening in the floor above, over the last steps, so a climber's head clears it.
            for (int i = 4; i < FLOOR - 1; i++) {
                // This cuts z tz to tz + 2 in the slab at y0 + 8, over steps 4 to 6. From floor 4
                // that slab is at y 32, and the hole is filled with SEAL instead. It is set
                // directly because SEAL is a block state, not a Block.
                k.m_7731_(new BlockPos(tx + 8, y0 + FLOOR, tz - 4 + i),
                        f == FLOORS - 1 ? SEAL : Blocks.f_50016_.m_49966_(), FLAGS);
            }
        }
    }

    /** Opens the sealed stair into the Tower's fifth floor. */
    public static void unseal(ServerLevel k) {
        // 32 is floor five's slab, and i 4 to 6 are the cells tower() sealed; both must change
        // together.
        int y = (FLOORS - 1) * FLOOR;
        for (int i = 4; i < FLOOR - 1; i++) {
            set(k, TOWER.m_123341_() + 8, y, TOWER.m_123343_() - 4 + i, Blocks.f_50016_);
        }
    }

    // ---------------------------------------------------------------- the villages ----

    /** Both villages. */
    public static void villages(ServerLevel k) {
        village(k, VILLAGE_A);
        village(k, VILLAGE_B);
    }

    /** A green with crossing paths, a well at the centre and four cottages about it. */
    private static void village(ServerLevel k, BlockPos c) {
        int cx = c.m_123341_(), cz = c.m_123343_();
        for (int dx = -18; dx <= 18; dx++) {
            for (int dz = -18; dz <= 18; dz++) {
                // A disc of radius 18 (324); |dx| or |dz| <= 1 marks the three-wide crossing
                // paths.
                if (dx * dx + dz * dz > 18 * 18) continue;
                set(k, cx + dx, -1, cz + dz, Math.abs(dx) <= 1 || Math.abs(dz) <= 1 ? Blocks.f_152481_ : Blocks.f_50440_);
            }
        }
        // The well: a cobbled ring around water, a roof on two posts.
        fill(k, cx - 2, -1, cz - 2, cx + 2, 0, cz + 2, Blocks.f_50652_);
        // Order matters: the 5×5 ring covered y -1 and 0, so its centre is then made water at -1
        // and cleared at 0.
        fill(k, cx - 1, -1, cz - 1, cx + 1, -1, cz + 1, Blocks.f_49990_);
        fill(k, cx - 1, 0, cz - 1, cx + 1, 0, cz + 1, Blocks.f_50016_);
        fill(k, cx - 2, 1, cz, cx - 2, 2, cz, Blocks.f_50132_);
        fill(k, cx + 2, 1, cz, cx + 2, 2, cz, Blocks.f_50132_);
        fill(k, cx - 2, 3, cz - 1, cx + 2, 3, cz + 1, Blocks.f_50399_);
        // Cottages come last so their floors overwrite the green. At ±10 they span 7 to 13, clear
        // of the paths, and their far corners (13² + 13² = 338) lie past the green's edge.
        for (int[] h : new int[][]{{-10, -10}, {10, -10}, {-10, 10}, {10, 10}}) house(k, cx + h[0], cz + h[1]);
    }

    // ---------------------------------------------------------------- the Chainworks ----

    /**
     * The Chainworks: a blackstone yard under four gantries hung with chains, with the forge in the
     * middle, anvils and furnaces about it.
     */
    public static void chainworks(ServerLevel k) {
        int cx = CHAINWORKS.m_123341_(), cz = CHAINWORKS.m_123343_();
        for (int dx = -16; dx <= 16; dx++) {
            for (int dz = -16; dz <= 16; dz++) {
                set(k, cx + dx, -1, cz + dz, (dx + dz & 3) == 0 ? Blocks.f_50730_ : Blocks.f_50734_);
            }
        }
        for (int sx : new int[]{-8, 8}) {
            for (int sz : new int[]{-8, 8}) fill(k, cx + sx, 0, cz + sz, cx + sx, 9, cz + sz, Blocks.f_50735_);
            // A beam between each pair of pillars, chains hanging from it on every odd row.
            fill(k, cx + sx, 10, cz - 8, cx + sx, 10, cz + 8, Blocks.f_50075_);
            // z from -7 to 7 in steps of 2 gives eight chains per beam, hung at y 4 to 9 just
            // under the beam at 10.
            for (int z = -7; z <= 7; z += 2) fill(k, cx + sx, 4, cz + z, cx + sx, 9, cz + z, Blocks.f_50184_);
        }
        // The forge: a magma hearth ringed with polished blackstone bricks.
        fill(k, cx - 2, 0, cz - 2, cx + 2, 1, cz + 2, Blocks.f_50735_);
        // After the ring fill: the middle of its upper layer becomes the hearth, so these two
        // fills must keep this order.
        fill(k, cx - 1, 1, cz - 1, cx + 1, 1, cz + 1, Blocks.f_50450_);
        // Anvils sit four out on the axes, one block clear of the forge's 5×5 ring.
        for (int[] a : new int[][]{{-4, 0}, {4, 0}, {0, -4}, {0, 4}}) set(k, cx + a[0], 0, cz + a[1], Blocks.f_50322_);
        for (int[] f : new int[][]{{-5, -5}, {5, -5}, {-5, 5}}) set(k, cx + f[0], 0, cz + f[1], Blocks.f_50620_);
    }

    // ---------------------------------------------------------------- helpers ----

    private static void set(ServerLevel k, int x, int y, int z, Block b) {
        k.m_7731_(new BlockPos(x, y, z), b.m_49966_(), FLAGS);
    }

    /** Fills the box between the two corners, both included. */
    private static void fill(ServerLevel k, int x0, int y0, int z0, int x1, int y1, int z1, Block b) {
        // min and max let the corners come in any order; a box always holds at least one block.
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) set(k, x, y, z, b);
            }
        }
    }
}
