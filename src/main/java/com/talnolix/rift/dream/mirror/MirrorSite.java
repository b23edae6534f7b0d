/*
 * Derives each Mirror camp's centre from the world seed and lays the camp's blocks around that
 * centre. `pos` gives the centre, and `loaded` checks that the chunks under the footprint are
 * present. `build` then places the camp, so callers run it only after `loaded` returns true. `box`
 * and `mirrorPos` return fixed offsets from the same centre, so they line up with the gate opening
 * that `build` carves.
 */
package com.talnolix.rift.dream.mirror;

import com.talnolix.rift.Riftbound;
import com.talnolix.rift.dream.Noise;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Placement and construction of the Mirror camps in the Nether and the End. */
public final class MirrorSite {

    /**
     * Loot table id attached to the camp's barrel at the end of `build`.
     */
    private static final ResourceLocation LOOT = Riftbound.id("chests/front_ruin");

    private MirrorSite() {}

    private static BlockState s(Block block) {
        return block.m_49966_();
    }

    /** The camp's centre in its dimension, derived from the world seed. */
    public static BlockPos pos(long seed, boolean nether) {
        // A separate salt per dimension gives the two camps independent angles, distances and
        // heights from one seed.
        long salt = nether ? 5126049L : 14996914L;
        double angle = Noise.hash(seed ^ salt, 1, 7) * Math.PI * 2.0;
        // As a worked example, a hash of 0.5 gives a Nether distance of 900 + 350 = 1250 blocks.
        double dist = nether ? 900.0 + Noise.hash(seed ^ salt, 2, 8) * 700.0
                             : 1500.0 + Noise.hash(seed ^ salt, 2, 8) * 600.0;
        // As a worked example, a hash of 0.5 gives y = 48 + 15 = 63 in the Nether or 62 + 10 = 72
        // in the End.
        int y = nether ? 48 + (int) (Noise.hash(seed ^ salt, 3, 9) * 30)
                       : 62 + (int) (Noise.hash(seed ^ salt, 3, 9) * 20);
        // Polar to block coordinates, so angle π with distance 1250 lands at x = -1250, z = 0.
        return new BlockPos((int) Math.round(Math.cos(angle) * dist), y, (int) Math.round(Math.sin(angle) * dist));
    }

    /**
     * Checks the chunk under each footprint corner, 12 blocks out on both axes. The right shift by
     * 4 floors toward negative infinity, so x = -5 gives -17 >> 4 = -2.
     */
    public static boolean loaded(ServerLevel level, BlockPos c) {
        return level.m_7232_((c.m_123341_() - 12) >> 4, (c.m_123343_() - 12) >> 4)
                && level.m_7232_((c.m_123341_() + 12) >> 4, (c.m_123343_() - 12) >> 4)
                && level.m_7232_((c.m_123341_() - 12) >> 4, (c.m_123343_() + 12) >> 4)
                && level.m_7232_((c.m_123341_() + 12) >> 4, (c.m_123343_() + 12) >> 4);
    }

    private static void set(ServerLevel level, int x, int y, int z, BlockState state) {
        // Every placement in `build` goes through here with flag 2, except the barrel, which
        // passes the same flag directly.
        level.m_7731_(new BlockPos(x, y, z), state, 2);
    }

    /** Wall block, varied by position noise. */
    private static BlockState wall(boolean nether, int x, int y, int z) {
        // The hash depends only on position, so rebuilding at the same centre picks the same wall
        // blocks.
        double h = Noise.hash(0x41a3L + y, x, z);
        if (nether) return h < 0.30 ? s(Blocks.f_50736_)
                : h < 0.42 ? s(Blocks.f_50706_) : s(Blocks.f_50735_);
        return h < 0.30 ? s(Blocks.f_50492_)
                : h < 0.42 ? s(Blocks.f_50443_) : s(Blocks.f_50443_);
    }

    /** Lay the camp about its centre. */
    public static void build(ServerLevel level, BlockPos c, boolean nether) {
        int cx = c.m_123341_(), baseY = c.m_123342_(), cz = c.m_123343_();
        // a foundation bowl under the camp, outside the Nether
        if (!nether) {
            // The bowl is a disc of radius 9.5 sunk under the floor.
            for (int dx = -9; dx <= 9; dx++) {
                for (int dz = -9; dz <= 9; dz++) {
                    double r = Math.sqrt(dx * dx + dz * dz);
                    if (r > 9.5) continue;
                    // Depth grows toward the centre: at r = 0 it is round(7.6) + 1 = 9 blocks, and
                    // at r = 9 it is round(0.4) + 1 = 1.
                    int depth = (int) Math.round((9.5 - r) * 0.8) + 1;
                    for (int k = 1; k <= depth; k++) {
                        set(level, cx + dx, baseY - k, cz + dz, s(k == 1 ? Blocks.f_50259_ : Blocks.f_50259_));
                    }
                }
            }
        }
        // a 15x15 shell: hollow interior, checkered floor, noise-varied walls
        for (int x = cx - 7; x <= cx + 7; x++) {
            // The shell is 15 by 15 and nine blocks tall. Later steps overwrite parts of it, so it
            // must come first.
            for (int z = cz - 7; z <= cz + 7; z++) {
                for (int y = baseY; y <= baseY + 8; y++) {
                    // Interior of 11 by 11 by six blocks, cleared above the floor. Rows baseY+7
                    // and baseY+8 stay solid as a roof.
                    boolean in = Math.abs(x - cx) <= 5 && Math.abs(z - cz) <= 5 && y >= baseY + 1 && y <= baseY + 6;
                    set(level, x, y, z, in ? s(Blocks.f_50016_)
                            : y == baseY
                                ? s(((x + z) & 1) == 0 ? Blocks.f_50472_ : Blocks.f_50281_)
                                : wall(nether, x, y, z));
                }
            }
        }
        // four posts, each capped
        for (int sx : new int[]{-4, 4}) {
            for (int sz : new int[]{-3, 3}) {
                // Posts at (±4, ±3) rise from baseY+1 to baseY+5, capped at baseY+6.
                for (int y = 1; y <= 5; y++) set(level, cx + sx, baseY + y, cz + sz, s(Blocks.f_50283_));
                set(level, cx + sx, baseY + 6, cz + sz, s(Blocks.f_50386_));
            }
        }
        // side walls at x = -5 and x = +5, framed at the edges and top
        for (int sgn : new int[]{-1, 1}) {
            for (int dz = -2; dz <= 2; dz++) {
                // Edge columns (|dz| = 2) and the top row get the frame block, and the remaining
                // cells get the other block.
                for (int y = 1; y <= 4; y++) {
                    set(level, cx + sgn * 5, baseY + y, cz + dz,
                            (Math.abs(dz) == 2 || y == 4) ? s(Blocks.f_50283_) : s(Blocks.f_152498_));
                }
            }
        }
        // front frame: two posts and a lintel
        int fz = cz - 5;
        for (int dx = -2; dx <= 2; dx++) {
            for (int y = 1; y <= 5; y++) {
                boolean post = Math.abs(dx) == 2, lintel = y == 5;
                // At the two top corners, `lintel` decides the block, so the lintel block wins
                // over the post block.
                if (post || lintel) set(level, cx + dx, baseY + y, fz, s(lintel ? Blocks.f_50282_ : Blocks.f_50283_));
            }
        }
        // the gate opening in front of the frame
        for (int dx = -1; dx <= 1; dx++) for (int y = 1; y <= 4; y++) {
            set(level, cx + dx, baseY + y, cz - 6, s(Blocks.f_50016_));
            set(level, cx + dx, baseY + y, cz - 7, s(Blocks.f_152498_));
        }
        // floor row under the front frame
        for (int dx = -2; dx <= 2; dx++) set(level, cx + dx, baseY, fz, s(Blocks.f_152490_));
        // loot barrel
        BlockPos barrel = new BlockPos(cx + 3, baseY + 1, cz + 4);
        // Placed after the shell has been cleared, so the barrel at (3, 1, 4) inside the interior
        // is not removed.
        level.m_7731_(barrel, s(Blocks.f_50618_), 2);
        if (level.m_7702_(barrel) instanceof BarrelBlockEntity be) {
            // Attaches `LOOT` with the constant 12775, only when a barrel block entity is present.
            be.m_59626_(LOOT, 12775L);
        }
    }

    /** The gate's trigger box at the front of the camp. */
    public static AABB box(BlockPos c) {
        // Spans the three gate columns and rows z-6 and z-5 at heights 1 to 4. For a centre of
        // (100, 60, 200), it runs from (99, 61, 194) to (102, 65, 196).
        return new AABB(c.m_123341_() - 1, c.m_123342_() + 1, c.m_123343_() - 6,
                        c.m_123341_() + 2, c.m_123342_() + 5, c.m_123343_() - 4);
    }

    /** Position of the mirror at the camp's gate. */
    public static BlockPos mirrorPos(BlockPos c) {
        // Centre column, two above the base, in the gate row carved at z-6.
        return new BlockPos(c.m_123341_(), c.m_123342_() + 2, c.m_123343_() - 6);
    }
}
