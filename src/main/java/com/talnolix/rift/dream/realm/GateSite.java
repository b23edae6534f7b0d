/*
 * Builds and takes down a ruined gate around a centre block, choosing blocks from a ten-entry
 * palette picked by the gate type. build lays the ground under it and the ruin shell, then the
 * pillars, the framed opening with a recess behind it, and a loot barrel or pedestal. demolish
 * walls up the same opening and recess, using the same position-seeded wall pattern. floorY finds
 * the centre height to build at, loaded tells whether the chunks around the site are present, and
 * box and alcove give positions in the recess relative to the same centre.
 */
package com.talnolix.rift.dream.realm;

import com.talnolix.rift.Riftbound;
import com.talnolix.rift.dream.Noise;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * A gate ruin built from plain blocks. Sealed gates get a loot barrel inside,
 * open gates a small pedestal.
 */
public final class GateSite {
    private GateSite() {
    }

    /**
     * Loot table attached to the barrel placed inside sealed gates.
     */
    private static final ResourceLocation LOOT = Riftbound.id("chests/front_ruin");

    /**
     * Indices into the array palette returns; each case must pass its ten blocks to states in
     * exactly this order.
     */
    private static final int WA = 0;
    private static final int WB = 1;
    private static final int WC = 2;
    private static final int FA = 3;
    private static final int FB = 4;
    private static final int PILLAR = 5;
    private static final int LIGHT = 6;
    private static final int LINTEL = 7;
    private static final int BACK = 8;
    private static final int POST = 9;

    /**
     * Every branch returns ten states; any gate type without its own case falls through to the
     * default palette.
     */
    private static BlockState[] palette(RealmGate g) {
        switch (g) {
            case LIGHT:
                return states(Blocks.f_50714_, Blocks.f_50064_, Blocks.f_50074_, Blocks.f_50472_,
                        Blocks.f_50074_, Blocks.f_50283_, Blocks.f_50141_, Blocks.f_50074_, Blocks.f_50147_, Blocks.f_50283_);
            case SHADOW:
                return states(Blocks.f_152589_, Blocks.f_152594_, Blocks.f_50080_, Blocks.f_152555_,
                        Blocks.f_220855_, Blocks.f_50138_, Blocks.f_50682_, Blocks.f_50723_, Blocks.f_50215_, Blocks.f_50138_);
            case DIVINE:
                return states(Blocks.f_50714_, Blocks.f_50281_, Blocks.f_50282_, Blocks.f_50333_,
                        Blocks.f_50074_, Blocks.f_50283_, Blocks.f_50386_, Blocks.f_50074_, Blocks.f_50204_, Blocks.f_50283_);
            case ATLANTIS:
                return states(Blocks.f_50378_, Blocks.f_50379_, Blocks.f_50074_, Blocks.f_50377_,
                        Blocks.f_50386_, Blocks.f_50378_, Blocks.f_50386_, Blocks.f_50074_, Blocks.f_50203_, Blocks.f_50378_);
            case FROST:
                return states(Blocks.f_50354_, Blocks.f_50568_, Blocks.f_50127_, Blocks.f_152555_,
                        Blocks.f_50568_, Blocks.f_50354_, Blocks.f_50386_, Blocks.f_50568_, Blocks.f_50203_, Blocks.f_50354_);
            case VESPER:
                return states(Blocks.f_50735_, Blocks.f_50222_, Blocks.f_50224_, Blocks.f_50734_,
                        Blocks.f_50452_, Blocks.f_50735_, Blocks.f_50681_, Blocks.f_50452_, Blocks.f_50214_, Blocks.f_50222_);
            default:
                return states(Blocks.f_50452_, Blocks.f_50735_, Blocks.f_50713_, Blocks.f_50734_,
                        Blocks.f_50450_, Blocks.f_50137_, Blocks.f_50701_, Blocks.f_50723_, Blocks.f_50214_, Blocks.f_50137_);
        }
    }

    /**
     * Turns each block into its m_49966_ state, keeping the order so the index constants still
     * line up.
     */
    private static BlockState[] states(Block... blocks) {
        BlockState[] out = new BlockState[blocks.length];
        for (int i = 0; i < blocks.length; i++) {
            out[i] = blocks[i].m_49966_();
        }
        return out;
    }

    /**
     * Picks a wall block from a hash of the position, so the same coordinates always give the same
     * block; demolish relies on this to match build. If the hash spreads evenly over 0 to 1, about
     * 15% of blocks are WC, 30% WB and 55% WA.
     */
    private static BlockState wall(BlockState[] p, int x, int y, int z) {
        double n = Noise.hash(27262L + y, x, z);
        return n < 0.15 ? p[WC] : n < 0.45 ? p[WB] : p[WA];
    }

    /**
     * All placement here goes through m_7731_ with flag value 2.
     */
    private static void set(ServerLevel level, int x, int y, int z, BlockState state) {
        level.m_7731_(new BlockPos(x, y, z), state, 2);
    }

    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    /**
     * Checks the chunks that hold the four corners of a square reaching 12 blocks each way, which
     * covers the 15-wide footprint. Shifting right by 4 gives the 16-block chunk coordinate, e.g.
     * x = 100 tests chunk 88 >> 4 = 5 and 112 >> 4 = 7.
     */
    public static boolean loaded(ServerLevel level, int x, int z) {
        return level.m_7232_(x - 12 >> 4, z - 12 >> 4)
                && level.m_7232_(x + 12 >> 4, z - 12 >> 4)
                && level.m_7232_(x - 12 >> 4, z + 12 >> 4)
                && level.m_7232_(x + 12 >> 4, z + 12 >> 4);
    }

    /** The floor height of a gate at the given column. */
    public static int floorY(ServerLevel level, RealmGate g, long seed, int cycle, int x, int z) {
        // A yFor result of -1 means the height comes from the terrain; ATLANTIS ignores yFor
        // entirely.
        int y = g.yFor(seed, cycle);
        if (g == RealmGate.ATLANTIS) {
            // Three blocks under the ocean-floor heightmap, but never less than 8 above the
            // level's m_141937_ value.
            return Math.max(level.m_141937_() + 8, level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 3);
        }
        // Surface gates sit on the terrain but never below 64, so a heightmap reading of 58 gives
        // 64.
        if (y == -1 && (g == RealmGate.LIGHT || g == RealmGate.VESPER || g == RealmGate.FROST)) {
            return Math.max(64, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z));
        }
        return y;
    }

    public static void build(ServerLevel level, RealmGate g, BlockPos c) {
        BlockState[] p = palette(g);
        int x0 = c.m_123341_();
        int y0 = c.m_123342_();
        int z0 = c.m_123343_();

        // Divine gates rest on a rounded mound; the surface gates get the ground under them filled
        // down to the first solid block.
        if (g == RealmGate.DIVINE) {
            // Each column in a radius-9.5 circle gets round((9.5 - dist) * 0.9) + 1 blocks below
            // the floor: 10 at the centre, and 1 at distance 9, since round(0.45) is 0.
            for (int dx = -9; dx <= 9; dx++) {
                for (int dz = -9; dz <= 9; dz++) {
                    double dist = Math.sqrt(dx * dx + dz * dz);
                    if (dist > 9.5) {
                        continue;
                    }
                    int fill = (int) Math.round((9.5 - dist) * 0.9) + 1;
                    for (int dy = 1; dy <= fill; dy++) {
                        set(level, x0 + dx, y0 - dy, z0 + dz, Blocks.f_152497_.m_49966_());
                    }
                }
            }
        } else if (g == RealmGate.LIGHT || g == RealmGate.VESPER || g == RealmGate.FROST) {
            // Fills each column of the 15x15 footprint downward for at most 30 blocks, stopping
            // early at solid ground.
            for (int dx = -7; dx <= 7; dx++) {
                for (int dz = -7; dz <= 7; dz++) {
                    for (int dy = y0 - 1; dy >= y0 - 30; dy--) {
                        BlockPos pos = new BlockPos(x0 + dx, dy, z0 + dz);
                        BlockState cur = level.m_8055_(pos);
                        // Stops only at a block that is not air, holds no fluid and gives false
                        // from m_247087_; water and anything else failing these checks is
                        // overwritten.
                        if (!cur.m_60795_() && cur.m_60819_().m_76178_() && !cur.m_247087_()) {
                            break;
                        }
                        level.m_7731_(pos, (g == RealmGate.VESPER ? Blocks.f_50222_
                                : g == RealmGate.FROST ? Blocks.f_50354_ : Blocks.f_50471_).m_49966_(), 2);
                    }
                }
            }
        }

        // The ruin itself: a checkered floor, walls, and cleared space above.
        for (int dx = -7; dx <= 7; dx++) {
            for (int dz = -7; dz <= 7; dz++) {
                int ax = Math.abs(dx);
                // Sealed gates are 9 rows tall and open ones 10; every block in the footprint and
                // height range is overwritten, clearing terrain inside it.
                for (int dy = y0; dy <= y0 + (g.sealed ? 8 : 9); dy++) {
                    BlockState what;
                    if (g.sealed) {
                        // The hollow is 11x11 and six blocks high, so the sealed shell keeps walls
                        // two thick and a two-row roof at y0+7 and y0+8.
                        boolean inside = ax <= 5 && Math.abs(dz) <= 5 && dy >= y0 + 1 && dy <= y0 + 6;
                        if (inside) {
                            what = AIR;
                        } else {
                            // The floor row stays checkered even under the hollow, since inside
                            // starts at y0+1.
                            what = dy == y0 ? ((x0 + dx + z0 + dz & 1) == 0 ? p[FA] : p[FB]) : wall(p, x0 + dx, dy, z0 + dz);
                        }
                    } else if (dy == y0) {
                        // The checker uses world coordinates, so the pattern lines up with the
                        // world grid rather than with the centre.
                        what = (x0 + dx + z0 + dz & 1) == 0 ? p[FA] : p[FB];
                    } else if (dz <= -6 && ax <= 5) {
                        // the back wall
                        what = dy <= y0 + 6 ? wall(p, x0 + dx, dy, z0 + dz) : AIR;
                    } else {
                        // Open gates keep only the floor and the back wall at dz -6 and -7;
                        // everything else up to y0+9 is cleared.
                        what = AIR;
                    }
                    set(level, x0 + dx, dy, z0 + dz, what);
                }
            }
        }

        // Four pillars, each topped with a light.
        for (int dx : new int[]{-4, 4}) {
            // Pillars stand at (±4, ±3) around the centre; the light at y0+6 sits in the top row
            // of the sealed hollow, just under the roof.
            for (int dz : new int[]{-3, 3}) {
                for (int dy = 1; dy <= 5; dy++) {
                    set(level, x0 + dx, y0 + dy, z0 + dz, p[PILLAR]);
                }
                set(level, x0 + dx, y0 + 6, z0 + dz, p[LIGHT]);
            }
        }

        // The opening lies on the row dz = -5, inside the back wall of open gates and on the inner
        // edge of the sealed hollow.
        int front = z0 - 5;

        // Posts and a lintel framing the opening.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = 1; dy <= 5; dy++) {
                // Only the two posts at dx = ±2 and the lintel row at dy = 5 are placed; the
                // three-wide gap between them stays as the earlier loop left it, which is air.
                if (Math.abs(dx) != 2 && dy != 5) {
                    continue;
                }
                set(level, x0 + dx, y0 + dy, front, dy == 5 ? p[LINTEL] : p[POST]);
            }
        }

        // A recess behind the opening, closed off at the back.
        for (int dx = -1; dx <= 1; dx++) {
            // Cuts the row behind the opening into the wall and replaces the outer wall row with
            // BACK, making a 3-wide, 4-high recess.
            for (int dy = 1; dy <= 4; dy++) {
                set(level, x0 + dx, y0 + dy, z0 - 6, AIR);
                set(level, x0 + dx, y0 + dy, z0 - 7, p[BACK]);
            }
        }

        // The threshold under the frame is all FB, overriding the checker there.
        for (int dx = -2; dx <= 2; dx++) {
            set(level, x0 + dx, y0, front, p[FB]);
        }

        if (g.sealed) {
            // the loot barrel
            BlockPos box = new BlockPos(x0 + 3, y0 + 1, z0 + 4);
            // Block placement comes first so that the block entity exists when it is looked up.
            level.m_7731_(box, Blocks.f_50618_.m_49966_(), 2);
            // If the entity found is not a barrel, the barrel stays without a loot table and
            // nothing fails.
            if (level.m_7702_(box) instanceof BarrelBlockEntity bl) {
                bl.m_59626_(LOOT, 399998L);
            }
        } else {
            // a small pedestal
            set(level, x0, y0 + 1, z0 + 3, p[WA]);
            set(level, x0, y0 + 2, z0 + 3, Blocks.f_50273_.m_49966_());
            set(level, x0, y0 + 3, z0 + 3, p[BACK]);
        }
    }

    /** Walls up the opening and the recess, and clears the pedestal top on open gates. */
    public static void demolish(ServerLevel level, RealmGate g, BlockPos c) {
        // Needs the same gate type and centre that build used, or the noise walls will not match
        // the positions it filled.
        BlockState[] p = palette(g);
        int x0 = c.m_123341_();
        int y0 = c.m_123342_();
        int z0 = c.m_123343_();
        int front = z0 - 5;
        // Same post and lintel positions as build, now filled with noise wall instead of POST and
        // LINTEL.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = 1; dy <= 5; dy++) {
                if (Math.abs(dx) != 2 && dy != 5) {
                    continue;
                }
                set(level, x0 + dx, y0 + dy, front, wall(p, x0 + dx, y0 + dy, front));
            }
        }
        // Both recess rows become wall again, sealing the gap behind the frame; the threshold
        // strip is left as it is.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = 1; dy <= 4; dy++) {
                set(level, x0 + dx, y0 + dy, z0 - 6, wall(p, x0 + dx, y0 + dy, z0 - 6));
                set(level, x0 + dx, y0 + dy, z0 - 7, wall(p, x0 + dx, y0 + dy, z0 - 7));
            }
        }
        // The pedestal's WA base at y0+1 stays; only the two blocks above it are cleared.
        if (!g.sealed) {
            set(level, x0, y0 + 2, z0 + 3, AIR);
            set(level, x0, y0 + 3, z0 + 3, AIR);
        }
    }

    /** Bounds of the opening and the recess behind it. */
    public static AABB box(BlockPos c) {
        // Covers blocks x-1 to x+1, y+1 to y+4 and z-6 to z-5, the three-wide gap in the frame and
        // the recess behind it, since each maximum corner is one past the last block.
        return new AABB(c.m_123341_() - 1, c.m_123342_() + 1, c.m_123343_() - 6,
                c.m_123341_() + 2, c.m_123342_() + 5, c.m_123343_() - 4);
    }

    /** A position inside the recess in the back wall. */
    public static BlockPos alcove(BlockPos c) {
        // The middle of the recess row, two blocks above the floor.
        return new BlockPos(c.m_123341_(), c.m_123342_() + 2, c.m_123343_() - 6);
    }
}
