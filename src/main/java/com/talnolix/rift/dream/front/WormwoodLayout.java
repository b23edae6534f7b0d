/*
 * Lays out a city on a 32-block street grid: lanes 6 blocks wide run along both axes, and each
 * cell between them is hashed once to become a sewer pit or a ruin block, or is left as plain
 * street. Sewer pits sink to 58, below a liquid top of 62, while other ground stays near 72 with
 * blocks set half a block above the streets. wildZone names each column sewer, street or ruins,
 * and the zone picks the surface block.
 */
package com.talnolix.rift.dream.front;

import com.talnolix.rift.dream.Noise;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Wormwood: a city on a street grid, with sunken sewer pits and ruin blocks.
 */
public final class WormwoodLayout extends FrontLayout {
    public static final WormwoodLayout I = new WormwoodLayout();

    public static final int CELL = 32; // street lattice pitch (roads are LANE thick)
    public static final int LANE = 6;
    public static final int SEWER_Y = 62;

    private WormwoodLayout() {
        super(20000, 76, 68, -40, 7387996L);
    }

    private static BlockState s(Block b) {
        return b.m_49966_();
    }

    /**
     * floorMod keeps offsets within 0 to 31 for negative coordinates: x = -1 gives 31 and is not a
     * lane, x = -32 gives 0 and is.
     */
    public static boolean lane(int x, int z) {
        int fx = Math.floorMod(x, CELL), fz = Math.floorMod(z, CELL);
        return fx < LANE || fz < LANE; // continuous grid
    }

    /**
     * The salt separates the sewer and ruin tests, so the two draws for one cell are independent
     * hashes.
     */
    private double cellHash(int x, int z, int salt) {
        return Noise.hash(seed + salt, Math.floorDiv(x, CELL), Math.floorDiv(z, CELL));
    }

    public boolean sewerCell(int x, int z) {
        return cellHash(x, z, 5) < 0.17; // ~1/6 of blocks are sewer pits
    }

    /**
     * Sewer cells never count as ruins, even when their ruin hash is under 0.62.
     */
    public boolean ruinCell(int x, int z) {
        return !sewerCell(x, z) && cellHash(x, z, 6) < 0.62;
    }

    /**
     * The pit covers offsets 8 to 30 on both axes, 23 by 23 blocks, leaving the lane, two blocks
     * of ground on the low side and one on the high side.
     */
    private boolean pit(int x, int z) {
        int fx = Math.floorMod(x, CELL), fz = Math.floorMod(z, CELL);
        return sewerCell(x, z) && fx >= 8 && fz >= 8 && fx < CELL - 1 && fz < CELL - 1;
    }

    @Override
    protected double wildHeight(int x, int z) {
        if (pit(x, z)) {
            return SEWER_Y - 4; // floor below the sewer water line
        }
        // Off-lane ground is raised by 0.5, so cell interiors sit half a block above the streets.
        return 72 + (Noise.fbm(seed, x / 40.0, z / 40.0, 3) - 0.5) * 4 + (lane(x, z) ? 0 : 0.5);
    }

    @Override
    protected String wildZone(int x, int z, int g) {
        if (pit(x, z)) {
            return "sewer";
        }
        if (lane(x, z)) {
            return "street";
        }
        // Cells that are not ruins, including the rim around a sewer pit, fall back to street.
        return ruinCell(x, z) ? "ruins" : "street";
    }

    @Override
    public int liquidTop(String z) {
        return z.equals("sewer") ? SEWER_Y : 0;
    }

    /**
     * Bands split the draw out of 100, e.g. for ruins below 40, 40 to 69, 70 to 89, and 90 up. In
     * the arena, + binds tighter than &, so the ring alternates by the parity of x + y, which also
     * holds for negative values.
     */
    @Override
    public BlockState top(String z, int x, int y, RandomSource r) {
        int rv = r.m_188503_(100);
        switch (z) {
            case "sewer": return rv < 70 ? s(Blocks.f_220844_) : s(Blocks.f_220864_);
            case "ruins": return rv < 40 ? s(Blocks.f_50652_) : rv < 70 ? s(Blocks.f_49994_)
                    : rv < 90 ? s(Blocks.f_50546_) : s(Blocks.f_220855_);
            case "arena": {
                double d = arenaDist(x + 0.5, y + 0.5);
                if (d <= 5) {
                    return s(Blocks.f_50451_);
                }
                if (d <= 24) {
                    return (x + y & 1) == 0 ? s(Blocks.f_152559_) : s(Blocks.f_152555_); // checkerboard ring
                }
                return rv < 60 ? s(Blocks.f_152551_) : s(Blocks.f_49994_);
            }
            case "camp": case "road": return rv < 55 ? s(Blocks.f_50222_) : rv < 85 ? s(Blocks.f_50652_) : s(Blocks.f_49994_);
            default: return rv < 40 ? s(Blocks.f_50652_) : rv < 65 ? s(Blocks.f_50222_)
                    : rv < 85 ? s(Blocks.f_49994_) : rv < 95 ? s(Blocks.f_50224_) : s(Blocks.f_50451_);
        }
    }

    /**
     * One draw in three gives the first block.
     */
    @Override
    public BlockState sub(String z, RandomSource r) {
        return r.m_188503_(3) == 0 ? s(Blocks.f_49994_) : s(Blocks.f_152551_);
    }

    @Override
    public BlockState deep(RandomSource r) {
        return r.m_188503_(3) == 0 ? s(Blocks.f_152496_) : s(Blocks.f_152550_);
    }

    @Override
    public BlockState liquid() {
        return s(Blocks.f_49990_);
    }

}
