/*
 * Shapes the Crusade front's wild terrain and picks its blocks. wildHeight lowers a gently rolling
 * fbm base for shell craters on a 26-block grid and for trench lines every 48 blocks along z.
 * wildZone applies the same tests and names the zone, with ruin clusters on a 36-block grid as a
 * third feature. top, sub, deep and liquid then map that zone name to block states, drawing from
 * the caller's RandomSource. All placement hashes come from the inherited seed plus a fixed offset
 * per feature, so each feature varies independently.
 */
package com.talnolix.rift.dream.front;

import com.talnolix.rift.dream.Noise;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * <b>The Crusade Front.</b> A wasteland cratered by shells, cut by
 * sunken trench lines, with ruin clusters scattered across it.
 */
public final class CrusadeLayout extends FrontLayout {

    /** The Crusade Front's singleton layout. */
    public static final CrusadeLayout I = new CrusadeLayout();

    private CrusadeLayout() {
        super(13000, 74, 77, -50, 32569873L);
    }

    private static BlockState state(Block block) {
        return block.m_49966_();
    }

    /** Signed offset from the nearest trench line; lines repeat every 48 blocks along z. */
    private static int trenchLine(int z) {
        // The result runs from -24 to 23 and is zero where z is a multiple of 48; for example z=50
        // gives floorMod(74,48)=26, so 2, and z=-1 gives 23-24=-1.
        int k = Math.floorMod(z + 24, 48);
        return k - 24;
    }

    /** Whether (x, z) lies in a crater; fills {@code out} with [normalised distance 0..1, radius]. */
    private boolean crater(int x, int z, double[] out) {
        int gx = Math.floorDiv(x, 26);
        int gz = Math.floorDiv(z, 26);
        // Neighbouring cells are scanned too, since a crater placed in one cell can reach across
        // its border; the first hit in scan order wins, not the nearest, and out is untouched on a
        // miss.
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                int a = gx + i;
                int b = gz + j;
                // Cells whose hash exceeds 0.38 hold no crater.
                if (Noise.hash(seed + 5, a, b) > 0.38) {
                    continue;
                }
                double px = a * 26 + 4 + Noise.hash(seed + 6, a, b) * 18;
                double pz = b * 26 + 4 + Noise.hash(seed + 7, a, b) * 18;
                double rad = 4 + Noise.hash(seed + 8, a, b) * 5;
                double d = dist(x, z, px, pz);
                if (d < rad) {
                    out[0] = d / rad;
                    out[1] = rad;
                    return true;
                }
            }
        }
        return false;
    }

    /** Is this a ruin-cluster cell? */
    public boolean ruinCell(int x, int z) {
        return Noise.hash(seed + 9, Math.floorDiv(x, 36), Math.floorDiv(z, 36)) < 0.28;
    }

    /** A ruin cluster's centre. */
    public int[] ruinCenter(int gx, int gz) {
        return new int[] { gx * 36 + 18, gz * 36 + 18 };
    }

    @Override
    protected double wildHeight(int x, int z) {
        double h = 70 + (Noise.fbm(seed, x / 60.0, z / 60.0, 4) - 0.5) * 9;
        double[] c = new double[2];
        if (crater(x, z, c)) {
            // Depth falls off with the square of the normalised distance: 4.5 at the centre, 3.375
            // halfway out (0.5² = 0.25), near zero at the rim.
            h -= (1 - c[0] * c[0]) * 4.5;
        }
        int tl = trenchLine(z);
        // The band |tl| ≤ 2 makes each trench five blocks deep in z, but a 17-block strip centred
        // on cx (|x-cx| ≤ 8) is left uncut.
        if (Math.abs(tl) <= 2 && Math.abs(x - cx) > 8) {
            h -= 3.5;
        }
        return h;
    }

    @Override
    protected String wildZone(int x, int z, int g) {
        int tl = trenchLine(z);
        // This is the same test as in wildHeight, so the trench zone matches the lowered ground,
        // and it is checked first, so a trench overrides a crater.
        if (Math.abs(tl) <= 2 && Math.abs(x - cx) > 8) {
            return "trench";
        }
        double[] c = new double[2];
        if (crater(x, z, c)) {
            return "crater";
        }
        int gx = Math.floorDiv(x, 36);
        int gz = Math.floorDiv(z, 36);
        if (ruinCell(x, z)) {
            int[] m = ruinCenter(gx, gz);
            // The ruin radius of 12 is under the 18-block half-cell, so a cluster never crosses
            // its cell; the rest of a ruin cell stays wasteland.
            if (dist(x, z, m[0], m[1]) <= 12) {
                return "ruins";
            }
        }
        return "wasteland";
    }

    @Override
    public BlockState top(String zone, int x, int z, RandomSource r) {
        // k is drawn once, before the switch, even for zones that don't use it, so removing or
        // moving this draw shifts every later value taken from r.
        int k = r.m_188503_(100);
        return switch (zone) {
            case "camp", "road" -> r.m_188503_(5) == 0
                    ? state(Blocks.f_50224_)
                    : state(Blocks.f_50222_);
            case "arena" -> {
                double d = arenaDist(x + 0.5, z + 0.5);
                if (d <= 5) {
                    yield state(Blocks.f_152593_);
                }
                if (d <= 24) {
                    // Since + binds tighter than &, this tests the parity of x+z, giving a
                    // checkerboard.
                    yield (x + z & 1) == 0 ? state(Blocks.f_152555_) : state(Blocks.f_152559_);
                }
                yield k < 45 ? state(Blocks.f_152551_)
                        : k < 75 ? state(Blocks.f_50546_) : state(Blocks.f_49994_);
            }
            case "trench" -> k < 50 ? state(Blocks.f_49994_)
                    : k < 80 ? state(Blocks.f_50652_) : state(Blocks.f_50546_);
            case "crater" -> k < 55 ? state(Blocks.f_50730_)
                    : k < 80 ? state(Blocks.f_50546_) : k < 94 ? state(Blocks.f_49994_) : state(Blocks.f_50450_);
            case "ruins" -> k < 40 ? state(Blocks.f_50652_)
                    : k < 70 ? state(Blocks.f_50069_) : k < 85 ? state(Blocks.f_50334_) : state(Blocks.f_50079_);
            default -> // wasteland
                    k < 45 ? state(Blocks.f_50546_)
                            : k < 65 ? state(Blocks.f_49994_)
                                    : k < 80 ? state(Blocks.f_50652_)
                                            : k < 92 ? state(Blocks.f_50334_) : state(Blocks.f_50599_);
        };
    }

    @Override
    public BlockState sub(String zone, RandomSource r) {
        return r.m_188503_(3) == 0 ? state(Blocks.f_50069_) : state(Blocks.f_50546_);
    }

    @Override
    public BlockState deep(RandomSource r) {
        return r.m_188503_(3) == 0 ? state(Blocks.f_152550_) : state(Blocks.f_50069_);
    }

    @Override
    public BlockState liquid() {
        return state(Blocks.f_49990_);
    }
}
