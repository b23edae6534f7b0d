/*
 * Shapes forest terrain: wildHeight starts from two layers of fractal noise around height 74,
 * pulls bog areas down toward 64 and lifts ground within 12 blocks of a stone toward 80. wildZone
 * then labels each column bog, ridge, glade or forest from that ground height and the same noise.
 * The zone string picks the surface block, with liquidTop giving the bog a liquid top of 66.
 */
package com.talnolix.rift.dream.front;

import com.talnolix.rift.dream.Noise;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Wildhunt: forest with glades, a low bog and scattered stone rises.
 */
public final class WildhuntLayout extends FrontLayout {
    public static final WildhuntLayout I = new WildhuntLayout();
    public static final int BOG_Y = 66;

    private WildhuntLayout() {
        super(19000, 76, 70, -40, 9556135L);
    }

    private static BlockState s(Block b) {
        return b.m_49966_();
    }

    private double bog(int x, int z) {
        return n(3, x, z, 60.0);
    }

    private double glade(int x, int z) {
        return n(4, x, z, 42.0);
    }

    // ---- terrain ----
    /**
     * Stone cells: roughly a fifth of the 48-block cells carry a stone, placed off-centre within
     * the cell. The ground rises around each stone.
     */
    public boolean stoneCell(int x, int z) {
        // The cell comes from floorDiv, so negative coordinates fall into cells such as -1 rather
        // than rounding toward zero.
        return Noise.hash(seed + 9, Math.floorDiv(x, 48), Math.floorDiv(z, 48)) < 0.22;
    }

    /**
     * The hash is scaled by 28 and truncated, so each offset is 10 plus 0 to 27 and the stone sits
     * 10 to 37 blocks into its cell; for gx = 2 its x lies between 106 and 133.
     */
    public int[] stoneCenter(int gx, int gz) {
        return new int[]{gx * 48 + 10 + (int) (Noise.hash(seed + 10, gx, gz) * 28),
                gz * 48 + 10 + (int) (Noise.hash(seed + 11, gx, gz) * 28)};
    }

    /**
     * Measures only to the stone of the column's own cell, so a rise near a cell edge stops at
     * that edge; cells without a stone return 99, far past the 12-block radius.
     */
    private double stoneDist(int x, int z) {
        int gx = Math.floorDiv(x, 48), gz = Math.floorDiv(z, 48);
        if (!stoneCell(x, z)) {
            return 99;
        }
        int[] c = stoneCenter(gx, gz);
        return dist(x, z, c[0], c[1]);
    }

    @Override
    protected double wildHeight(int x, int z) {
        double h = 74 + (Noise.fbm(seed, x / 46.0, z / 46.0, 4) - 0.5) * 20 + (Noise.fbm(seed + 5, x / 14.0, z / 14.0, 2) - 0.5) * 3;
        // Bog weight, clamped to 0..1: bog noise of 0.36 or more gives 0 and leaves the height
        // alone, 0.31 gives 0.5, and 0.26 or less pulls the column fully to 64.
        double b = Math.max(0, Math.min(1, (0.36 - bog(x, z)) / 0.10));
        h = lerp(h, 64, b); // bog basin
        // raise the ground toward a rise around each stone
        if (stoneDist(x, z) < 12) {
            // The weight falls linearly with distance, so a column 3 blocks from its stone is
            // blended 0.75 of the way toward 80.
            h = lerp(h, 80, 1 - stoneDist(x, z) / 12.0);
        }
        return h;
    }

    @Override
    protected String wildZone(int x, int z, int g) {
        // Tested first, so a low column beside a stone is still bog rather than ridge.
        if (g <= 66) {
            return "bog";
        }
        // Uses <= 12 where wildHeight uses < 12, so columns exactly 12 blocks away are ridge
        // without being raised.
        if (stoneDist(x, z) <= 12) {
            return "ridge";
        }
        if (g >= 86) {
            return "ridge";
        }
        // Glades are chosen only after the bog and both ridge tests have failed.
        if (glade(x, z) > 0.60) {
            return "glade";
        }
        return "forest";
    }

    @Override
    public int liquidTop(String z) {
        return z.equals("bog") ? 66 : 0;
    }

    /**
     * Each zone splits the draw into bands, e.g. for bog below 60, 60 to 84, and 85 up. Arena
     * columns choose by distance first: within 5 the core block, within 24 a two-block mix, beyond
     * that the outer mix.
     */
    @Override
    public BlockState top(String z, int x, int y, RandomSource r) {
        int rv = r.m_188503_(100);
        switch (z) {
            case "bog": return rv < 60 ? s(Blocks.f_220864_) : rv < 85 ? s(Blocks.f_50129_) : s(Blocks.f_152544_);
            case "ridge": return rv < 45 ? s(Blocks.f_50079_) : rv < 75 ? s(Blocks.f_50069_) : s(Blocks.f_152544_);
            case "glade": return rv < 85 ? s(Blocks.f_50440_) : s(Blocks.f_152544_);
            case "arena": {
                double d = arenaDist(x + 0.5, y + 0.5);
                if (d <= 5) {
                    return s(Blocks.f_50223_);
                }
                if (d <= 24) {
                    return rv < 60 ? s(Blocks.f_152544_) : s(Blocks.f_50079_);
                }
                return rv < 50 ? s(Blocks.f_50440_) : s(Blocks.f_50599_);
            }
            case "camp": case "road": return rv < 55 ? s(Blocks.f_152481_) : rv < 85 ? s(Blocks.f_50546_) : s(Blocks.f_50599_);
            default: return rv < 50 ? s(Blocks.f_50599_) : rv < 80 ? s(Blocks.f_50440_) : rv < 92 ? s(Blocks.f_152544_) : s(Blocks.f_50546_);
        }
    }

    /**
     * One draw in four gives the first block, the rest the second.
     */
    @Override
    public BlockState sub(String z, RandomSource r) {
        return r.m_188503_(4) == 0 ? s(Blocks.f_50546_) : s(Blocks.f_50493_);
    }

    /**
     * One draw in three gives the first block.
     */
    @Override
    public BlockState deep(RandomSource r) {
        return r.m_188503_(3) == 0 ? s(Blocks.f_50334_) : s(Blocks.f_152550_);
    }

    @Override
    public BlockState liquid() {
        return s(Blocks.f_49990_);
    }

}
