/*
 * Defines mirror-front terrain through a single shared instance: height and zone depend on |x −
 * cx|, so both sides of the axis match. A pond on each side lowers the ground toward three below
 * POOL_Y and is tagged as the pool zone, which fills with liquid up to POOL_Y. Surface, subsurface
 * and deep blocks are chosen per zone from random draws.
 */
package com.talnolix.rift.dream.front;

import com.talnolix.rift.dream.Noise;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** «Зеркальный фронт»: рельеф, симметричный относительно центральной оси, с прудом. */
public final class MirrorLayout extends FrontLayout {

    public static final MirrorLayout I = new MirrorLayout();

    public static final int Y = 76;

    /** Уровень воды в пруду. */
    public static final int POOL_Y = 70;

    private MirrorLayout() {
        super(24000, 76, 72, -40, 80849493L);
    }

    private static BlockState s(Block b) { return b.m_49966_(); }

    private int ax(int x) { return Math.abs(x - cx); }

    /** Нормированное расстояние до центра пруда (зеркально по оси). */
    private double pool(int x, int z) {
        // Because ax folds x onto one side, the pond centre and its reflection share the same
        // distance; dividing by 30 scales it so that p below 1 marks the dug area.
        return dist(ax(x), z, 88, 28) / 30.0;
    }

    @Override protected double wildHeight(int x, int z) {
        int ax = ax(x);
        // The large-scale fbm at scale 40 moves the height up to ±7 around 77, and the fine layer
        // at scale 11 adds ±1.5.
        double h = 77 + (Noise.fbm(seed, ax / 40.0, z / 40.0, 4) - 0.5) * 14.0;
        // Мелкие бугры поверх основного рельефа.
        h += (Noise.fbm(seed + 9, ax / 11.0, z / 11.0, 2) - 0.5) * 3.0;
        double p = pool(x, z);
        // Inside the pond the height is blended toward 67 with a weight of 1 − smooth(p).
        if (p < 1.0) h = lerp(h, POOL_Y - 3.0, 1.0 - smooth(p));
        return h;
    }

    @Override protected String wildZone(int x, int z, int g) {
        // The pool check runs first and reaches out to 1.2, so low ground at the pond rim becomes
        // pool even where the shatter test would also match.
        if (g <= POOL_Y && pool(x, z) < 1.2) return "pool";
        if (ax(x) > 110) return "shatter";
        return "glass";
    }

    @Override public int liquidTop(String zone) { return zone.equals("pool") ? POOL_Y : 0; }

    @Override public BlockState top(String zone, int x, int z, RandomSource r) {
        int p = r.m_188503_(100);
        switch (zone) {
            case "camp", "road" -> {
                if (p < 50) return s(Blocks.f_50714_);
                if (p < 80) return s(Blocks.f_50472_);
                return s(Blocks.f_50281_);
            }
            case "arena" -> {
                // Центр площадки, шахматный круг, затем кромка.
                double d = arenaDist(x + 0.5, z + 0.5);
                if (d <= 5) return s(Blocks.f_152490_);
                // (x + z) & 1 reads the low bit, which also gives the right parity for negative
                // coordinates, so the chequer has no break at zero.
                if (d <= 24) return ((x + z) & 1) == 0 ? s(Blocks.f_50333_)
                        : s(Blocks.f_152555_);
                if (p < 55) return s(Blocks.f_152497_);
                if (p < 85) return s(Blocks.f_50472_);
                return s(Blocks.f_50281_);
            }
            case "pool" -> {
                if (p < 60) return s(Blocks.f_152497_);
                return s(Blocks.f_152597_);
            }
            case "shatter" -> {
                if (p < 40) return s(Blocks.f_152496_);
                if (p < 70) return s(Blocks.f_152490_);
                if (p < 90) return s(Blocks.f_152497_);
                return s(Blocks.f_152597_);
            }
            default -> { // glass
                if (p < 50) return s(Blocks.f_152497_);
                if (p < 75) return s(Blocks.f_50228_);
                if (p < 90) return s(Blocks.f_50472_);
                return s(Blocks.f_50542_);
            }
        }
    }

    @Override public BlockState sub(String zone, RandomSource r) {
        return zone.equals("shatter") ? s(Blocks.f_152496_) : s(Blocks.f_152497_);
    }

    @Override public BlockState deep(RandomSource r) {
        // A draw of 0 gives the first block; 1 and 2 give the second.
        return r.m_188503_(3) == 0 ? s(Blocks.f_152597_) : s(Blocks.f_152550_);
    }

    @Override public BlockState liquid() { return s(Blocks.f_49990_); }
}
