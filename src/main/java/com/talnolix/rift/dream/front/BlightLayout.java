package com.talnolix.rift.dream.front;

import com.talnolix.rift.dream.Noise;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Layout of the blight front: rolling ground with a water-filled mire basin west
 * of the centre line, a bloom zone to the east and a snag zone in the far west at
 * high z.
 */
public final class BlightLayout extends FrontLayout {

    public static final BlightLayout I = new BlightLayout();
    public static final int Y = 72;
    public static final int MIRE_Y = 66;

    private BlightLayout() {
        super(23000, 72, 70, -40, 9181959L);
    }

    private static BlockState s(Block b) { return b.m_49966_(); }

    /** Distance to the mire centre, scaled so that 1.0 is the basin's edge. */
    private double mire(int x, int z) { return dist(x, z, cx - 100, 40) / 34.0; }

    @Override protected double wildHeight(int x, int z) {
        double h = 74.0 + (Noise.fbm(seed, x / 38.0, z / 38.0, 4) - 0.5) * 16.0;
        h += (Noise.fbm(seed + 9, x / 12.0, z / 12.0, 2) - 0.5) * 4.0;
        // the mire basin pulls the ground down towards 64, below the water line
        double m = mire(x, z);
        // Inside the basin the ground blends towards 64; at the centre m is 0, so the height is
        // fully 64, two below the water top at 66.
        if (m < 1.0) h = lerp(h, 64.0, 1.0 - smooth(m));
        return h;
    }

    @Override protected String wildZone(int x, int z, int g) {
        // Mire takes priority over the other zones and needs both low ground at or below the water
        // line and a position within 1.2 basin radii.
        if (g <= 66 && mire(x, z) < 1.2) return "mire";
        if (x > cx + 70) return "bloom";
        if (x < cx - 60 && z > 90) return "snag";
        return "rot";
    }

    /**
     * Zero stands for no liquid outside the mire.
     */
    @Override public int liquidTop(String wzone) { return wzone.equals("mire") ? 66 : 0; }

    @Override public BlockState top(String wzone, int x, int z, RandomSource rnd) {
        int k = rnd.m_188503_(100);
        return switch (wzone) {
            case "camp", "road" -> {
                if (k < 50) yield s(Blocks.f_50730_);
                if (k < 80) yield s(Blocks.f_50735_);
                yield s(Blocks.f_50736_);
            }
            case "arena" -> {
                // centre disc, checkered ring, then scattered ground
                double d = arenaDist(x + 0.5, z + 0.5);
                // Distances are taken from block centres, so the disc is symmetric.
                if (d <= 5) yield s(Blocks.f_50701_);
                if (d <= 24) yield ((x + z) & 1) == 0 ? s(Blocks.f_50451_) : s(Blocks.f_50699_);
                yield k < 55 ? s(Blocks.f_50699_)
                    : k < 85 ? s(Blocks.f_50134_) : s(Blocks.f_50450_);
            }
            case "mire" -> k < 55 ? s(Blocks.f_220864_)
                    : k < 85 ? s(Blocks.f_50136_) : s(Blocks.f_50135_);
            case "bloom" -> k < 45 ? s(Blocks.f_50690_)
                    : k < 80 ? s(Blocks.f_152544_) : s(Blocks.f_50692_);
            case "snag" -> k < 50 ? s(Blocks.f_50546_)
                    : k < 80 ? s(Blocks.f_50599_) : s(Blocks.f_50136_);
            default -> k < 55 ? s(Blocks.f_50699_)
                    : k < 80 ? s(Blocks.f_50134_)
                    : k < 92 ? s(Blocks.f_50136_) : s(Blocks.f_50451_);
        };
    }

    @Override public BlockState sub(String wzone, RandomSource rnd) {
        return wzone.equals("mire") ? s(Blocks.f_220864_) : s(Blocks.f_50134_);
    }

    @Override public BlockState deep(RandomSource rnd) {
        return rnd.m_188503_(3) == 0 ? s(Blocks.f_50730_) : s(Blocks.f_50134_);
    }

    @Override public BlockState liquid() { return s(Blocks.f_49990_); }
}
