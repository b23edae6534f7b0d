package com.talnolix.rift.dream.front;

import com.talnolix.rift.dream.Noise;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Terrain layout of the Hive front. Zones:
 *
 *  - <b>pool</b>  = noise basins lowered toward the basin floor, flooded up to level 62.
 *  - <b>spore</b> = areas where the spore noise is high.
 *  - <b>spire</b> = ground around spire centres (~30% of 40-block cells), raised into a small pad.
 *  - <b>hivefield</b> = everything else.
 */
public final class HiveLayout extends FrontLayout {
    public static final HiveLayout I = new HiveLayout();
    public static final int POOL_Y = 62;

    private HiveLayout() { super(14000, 74, 64, -40, 4324951L); }

    private static BlockState s(Block b) { return b.m_49966_(); }

    /**
     * Pool and spore read separate noise channels, 3 and 4, so basins and spore patches are placed
     * independently.
     */
    private double pool(int x, int z) { return n(3, x, z, 55.0); }
    private double spore(int x, int z) { return n(4, x, z, 45.0); }

    // --- spire cells -------------------------------------------------------------
    public boolean spireCell(int x, int z) { return Noise.hash(seed + 9, Math.floorDiv(x, 40), Math.floorDiv(z, 40)) < 0.30; }

    /**
     * Offsets start 8 blocks into the cell. For example, a hash of 0.5 puts the centre at gx * 40
     * + 20, the middle of a 40-block cell.
     */
    public int[] spireCenter(int gx, int gz) {
        return new int[]{gx * 40 + 8 + (int) (Noise.hash(seed + 10, gx, gz) * 24),
                         gz * 40 + 8 + (int) (Noise.hash(seed + 11, gx, gz) * 24)};
    }

    /**
     * Only the column's own cell is considered. Non-spire cells return 99, which is beyond the
     * 8-block thresholds below, so they never get a pad or the spire zone.
     */
    private double spireDist(int x, int z) {
        int gx = Math.floorDiv(x, 40), gz = Math.floorDiv(z, 40);
        if (!spireCell(x, z)) return 99;
        int[] m = spireCenter(gx, gz);
        return dist(x, z, m[0], m[1]);
    }

    @Override protected double wildHeight(int x, int z) {
        // For example, an fbm value of 0.75 gives 69 + 0.25 * 12 = 72.
        double h = 69.0 + (Noise.fbm(seed, x / 50.0, z / 50.0, 4) - 0.5) * 12.0;
        // pools: blend smoothly toward the basin floor
        double pf = Math.max(0, Math.min(1, (0.38 - pool(x, z)) / 0.10));
        // pf is 0 when the pool noise is 0.38 or more and 1 at 0.28 or less. At 0.33 it is 0.5, so
        // the ground lands halfway between the noise height and 59.
        h = lerp(h, 59.0, pf);
        // spires add a soft pad near their stems
        double sd = spireDist(x, z);
        // The pad adds 4 blocks at the centre, 2 at distance 4 and nothing from distance 8 out.
        if (sd < 8) h += (1 - sd / 8.0) * 4.0;
        return h;
    }

    @Override protected String wildZone(int x, int z, int g) {
        // The pool test runs first, so a spire pad or spore patch in ground at or below 62 still
        // counts as pool.
        if (g <= 62) return "pool";
        if (spireDist(x, z) <= 8) return "spire";
        if (spore(x, z) > 0.58) return "spore";
        return "hivefield";
    }

    /**
     * The liquid top is 62 for every zone, matching POOL_Y, so pool ground at 59 to 62 is flooded.
     */
    @Override public int liquidTop(String zone) { return 62; }

    @Override public BlockState top(String zone, int x, int z, RandomSource r) {
        int k = r.m_188503_(100);
        switch (zone) {
            case "camp", "road" -> { return r.m_188503_(5) == 0 ? s(Blocks.f_220843_) : s(Blocks.f_220844_); }
            case "spore" -> { return k < 45 ? s(Blocks.f_50195_) : (k < 80 ? s(Blocks.f_152544_) : s(Blocks.f_50599_)); }
            case "pool" -> { return k < 70 ? s(Blocks.f_220864_) : s(Blocks.f_50129_); }
            case "spire" -> { return k < 60 ? s(Blocks.f_220843_) : (k < 85 ? s(Blocks.f_50453_) : s(Blocks.f_220864_)); }
            case "arena" -> {
                // Distance is measured from the block centre. Within 5 blocks is the core, and
                // within 24 a checker pattern on the parity of x + z.
                double d = arenaDist(x + 0.5, z + 0.5);
                if (d <= 5) return s(Blocks.f_50451_);
                if (d <= 24) return (x + z & 1) == 0 ? s(Blocks.f_50453_) : s(Blocks.f_220844_);
                return k < 50 ? s(Blocks.f_220864_) : (k < 80 ? s(Blocks.f_220843_) : s(Blocks.f_152544_));
            }
            default -> { // hivefield
                return k < 50 ? s(Blocks.f_220864_) : (k < 75 ? s(Blocks.f_220843_)
                        : (k < 90 ? s(Blocks.f_152544_) : (k < 97 ? s(Blocks.f_50195_) : s(Blocks.f_220855_))));
            }
        }
    }

    /**
     * The zone is ignored, so every zone gets the same sub-surface mix, with the first block on a
     * roll of zero out of four.
     */
    @Override public BlockState sub(String zone, RandomSource r) {
        return r.m_188503_(4) == 0 ? s(Blocks.f_220843_) : s(Blocks.f_220864_);
    }

    @Override public BlockState deep(RandomSource r) { return r.m_188503_(3) == 0 ? s(Blocks.f_152496_) : s(Blocks.f_152550_); }
    @Override public BlockState liquid() { return s(Blocks.f_49990_); }
}
