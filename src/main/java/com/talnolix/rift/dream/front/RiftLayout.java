/*
 * Derives the Rift's terrain height and zone at each column from noise. A ridge value near zero
 * marks fissures. Closeness to a spire centre or high crystal noise marks the crystal zone, and
 * the rest is shardfield. Height comes from fbm around 71: fissures cap it at 66, their edges
 * lower it by 2, and spire centres raise it by up to 3. The top, sub, deep and liquid methods then
 * pick blocks per zone. RiftBuilder reuses the spire grid through the singleton I.
 */
package com.talnolix.rift.dream.front;

import com.talnolix.rift.dream.Noise;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The Rift -- fissured shardfields with crystal spires. */
public final class RiftLayout extends FrontLayout {
    public static final RiftLayout I = new RiftLayout();

    private RiftLayout() { super(15000, 74, 80, -50, 2226085L); }

    private static BlockState s(Block b) { return b.m_49966_(); }

    /**
     * The result is the distance of the noise from 0.5, so it is near zero along the lines where
     * the noise crosses 0.5.
     */
    private double ridge(int x, int z) { return Math.abs(n(3, x, z, 48.0) - 0.5); }

    /**
     * The small threshold keeps fissures to thin lines.
     */
    private boolean fissure(int x, int z) { return ridge(x, z) < 0.022; }

    private double crystal(int x, int z) { return n(4, x, z, 50.0); }

    // ---- spire structure grid (cells of 38) --------------------------------
    public boolean spireCell(int x, int z) {
        // Takes block coordinates, which floorDiv maps to cells, so x = -1 falls in cell -1.
        return Noise.hash(seed + 9, Math.floorDiv(x, 38), Math.floorDiv(z, 38)) < 0.32;
    }

    /**
     * Takes cell indices, not block coordinates. For example, gx = 2 with a hash of 0.5 gives 76 +
     * 8 + 11 = 95. For hashes below 1 the centre stays 8 to 29 into the cell.
     */
    public int[] spireCenter(int gx, int gz) {
        return new int[]{gx * 38 + 8 + (int) (Noise.hash(seed + 10, gx, gz) * 22),
                         gz * 38 + 8 + (int) (Noise.hash(seed + 11, gx, gz) * 22)};
    }

    private double spireDist(int x, int z) {
        // 99 exceeds every spire threshold, so cells without a spire add nothing. Only the
        // column's own cell is checked.
        if (!spireCell(x, z)) return 99;
        int[] c = spireCenter(Math.floorDiv(x, 38), Math.floorDiv(z, 38));
        return FrontLayout.dist(x, z, c[0], c[1]);
    }

    @Override protected double wildHeight(int x, int z) {
        // For example, an fbm of 0.7 gives 71 + 0.2 × 11 = 73.2.
        double h = 71 + (Noise.fbm(seed, x / 55.0, z / 55.0, 4) - 0.5) * 11.0;
        if (fissure(x, z)) h = Math.min(h, 66);
        else if (ridge(x, z) < 0.04) h -= 2;
        double sd = spireDist(x, z);
        // The rise is linear: +3 at the centre and +1.5 at 3.5 blocks.
        if (sd < 7) h += (1.0 - sd / 7.0) * 3.0;
        return h;
    }

    @Override protected String wildZone(int x, int z, int g) {
        // Fissures take precedence, so a fissure inside a spire radius stays a fissure.
        if (fissure(x, z)) return "fissure";
        if (spireDist(x, z) <= 7 || crystal(x, z) > 0.60) return "crystal";
        return "shardfield";
    }

    @Override
    public BlockState top(String zone, int x, int z, RandomSource r) {
        int k = r.m_188503_(100);
        return switch (zone) {
            case "camp" -> r.m_188503_(5) == 0 ? s(Blocks.f_152594_) : s(Blocks.f_152589_);
            case "road" -> r.m_188503_(5) == 0 ? s(Blocks.f_152594_) : s(Blocks.f_152589_);
            case "crystal" -> k < 40 ? s(Blocks.f_152490_) : k < 55 ? s(Blocks.f_152497_)
                    : k < 80 ? s(Blocks.f_152597_) : s(Blocks.f_152550_);
            case "fissure" -> k < 60 ? s(Blocks.f_50080_) : k < 90 ? s(Blocks.f_50723_) : s(Blocks.f_152490_);
            case "arena" -> {
                // The distance is measured from the block centre. Within 5 is the solid core,
                // within 24 a checkerboard, and beyond that a random mix.
                double ad = arenaDist(x + 0.5, z + 0.5);
                if (ad <= 5) yield s(Blocks.f_50723_);
                if (ad <= 24) yield ((x + z) & 1) == 0 ? s(Blocks.f_50080_) : s(Blocks.f_50734_);
                yield k < 50 ? s(Blocks.f_152550_) : k < 80 ? s(Blocks.f_50730_) : s(Blocks.f_50080_);
            }
            // Covers shardfield and any zone not listed above, with bands of 35, 25, 15, 15, 6 and
            // 4.
            default -> k < 35 ? s(Blocks.f_152550_) : k < 60 ? s(Blocks.f_50730_) : k < 75 ? s(Blocks.f_152496_)
                    : k < 90 ? s(Blocks.f_50080_) : k < 96 ? s(Blocks.f_152597_) : s(Blocks.f_50723_);
        };
    }

    /**
     * The zone is ignored, so every zone shares the same subsurface mix.
     */
    @Override public BlockState sub(String zone, RandomSource r) {
        return r.m_188503_(3) == 0 ? s(Blocks.f_152496_) : s(Blocks.f_152550_);
    }

    @Override public BlockState deep(RandomSource r) { return r.m_188503_(3) == 0 ? s(Blocks.f_152550_) : s(Blocks.f_50730_); }

    @Override public BlockState liquid() { return s(Blocks.f_49990_); }
}
