/*
 * Defines the tomb front's ground. A noise height field is reshaped per area and pulled toward y
 * 74 around the court, each column gets a zone name from coordinate boxes, and surface, subsurface
 * and deep blocks are chosen per zone. wildHeight and wildZone test the same vault and ossuary
 * boxes, so the lowered and roughened ground lines up with those zones. One shared instance is
 * exposed as I.
 */
package com.talnolix.rift.dream.front;

import com.talnolix.rift.dream.Noise;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Layout of the tomb front: a flat court around the centre line, with vault, garden, ossuary and graves zones around it. */
public final class TombLayout extends FrontLayout {
    public static final TombLayout I = new TombLayout();
    /**
     * Court level; TombBuilder's hall sets its floor at the literal 74, which is the same height.
     */
    public static final int Y = 74;

    private TombLayout() { super(22000, 74, 74, -40, 7015498L); }
    private static BlockState s(Block b) { return b.m_49966_(); }

    /** The court: within 56 blocks of the centre line, z 56..148. */
    public boolean inCourt(int x, int z) { return Math.abs(x - cx) <= 56 && z >= 56 && z <= 148; }

    /** Noise terrain, lowered in the vault area, roughened in the ossuary, and flattened to Y near the court. */
    @Override
    protected double wildHeight(int x, int z) {
        // Base height is Y plus (fbm − 0.5) × 7 at a 45-block scale, so an fbm of 0.8 lifts the
        // column by 2.1 blocks.
        double base = Y + (Noise.fbm(seed, x / 45.0, z / 45.0, 3) - 0.5) * 7.0;
        // The vault box is lowered by 2 plus three times a second fbm.
        if (x > cx + 56 && z < 30) base -= 2.0 + Noise.fbm(seed + 3, x / 30.0, z / 30.0, 2) * 3.0;
        // The ossuary box gets finer 14-block noise, scaled by 9 around 0.4: an fbm of 0.6 adds
        // 1.8 and an fbm of 0.2 removes 1.8.
        if (x < cx - 60 && z > 10 && z < 150) base += (Noise.fbm(seed + 5, x / 14.0, z / 14.0, 2) - 0.4) * 9.0;
        return lerp(base, Y, courtBlend(x, z));
    }

    private double courtBlend(int x, int z) {
        // dx and dz are how far the column lies outside the court rectangle, and both are 0 inside
        // it. Their Euclidean distance is divided by 14, so a column 7 blocks past an edge passes
        // 0.5 to smooth.
        double dx = Math.max(0, Math.abs(x - cx) - 56), dz = Math.max(0, Math.max(56 - z, z - 148));
        return 1.0 - smooth(Math.sqrt(dx * dx + dz * dz) / 14.0);
    }

    @Override
    protected String wildZone(int x, int z, int g) {
        // The court is tested first, so it wins over every other box. Columns from cx-60 to cx-57
        // match no box and fall through to graves.
        if (inCourt(x, z)) return "court";
        if (x > cx + 56 && z < 30) return "vault";
        if (x > cx + 56 && z >= 30 && z <= 150) return "garden";
        if (x < cx - 60 && z > 10 && z < 150) return "ossuary";
        return "graves";
    }

    @Override
    public BlockState top(String zone, int x, int z, RandomSource r) {
        // k is drawn with bound 100 and compared with cumulative percent thresholds.
        int k = r.m_188503_(100);
        switch (zone) {
            case "camp", "road" -> {
                return k < 55 ? s(Blocks.f_50735_) : k < 80 ? s(Blocks.f_152555_)
                        : s(Blocks.f_50736_);
            }
            case "court" -> {
                // centre strip paved differently from the rest of the court
                if (Math.abs(x - cx) <= 12) return k < 70 ? s(Blocks.f_50735_) : s(Blocks.f_152555_);
                return k < 60 ? s(Blocks.f_152559_) : k < 90 ? s(Blocks.f_152589_)
                        : s(Blocks.f_152594_);
            }
            case "arena" -> {
                // Distance is measured from the block centre: up to 5 gives one block, up to 24 a
                // checkerboard by (x + z) parity, and beyond that a 60/25/15 mix.
                double d = arenaDist(x + 0.5, z + 0.5);
                if (d <= 5) return s(Blocks.f_50737_);
                if (d <= 24) return ((x + z) & 1) == 0 ? s(Blocks.f_50735_) : s(Blocks.f_152555_);
                return k < 60 ? s(Blocks.f_152550_)
                        : k < 85 ? s(Blocks.f_152551_) : s(Blocks.f_49994_);
            }
            case "garden" -> {
                return k < 55 ? s(Blocks.f_152544_)
                        : k < 85 ? s(Blocks.f_50440_) : s(Blocks.f_50599_);
            }
            case "ossuary" -> {
                return k < 40 ? s(Blocks.f_50546_)
                        : k < 65 ? s(Blocks.f_49994_) : k < 85 ? s(Blocks.f_50453_) : s(Blocks.f_50136_);
            }
            case "vault" -> {
                // The first and last bands give the same block, 55% in total.
                return k < 45 ? s(Blocks.f_50127_)
                        : k < 75 ? s(Blocks.f_50354_) : k < 90 ? s(Blocks.f_50568_) : s(Blocks.f_50127_);
            }
            // Also covers graves, which has no case of its own.
            default -> {
                return k < 40 ? s(Blocks.f_152550_)
                        : k < 70 ? s(Blocks.f_152551_) : k < 88 ? s(Blocks.f_49994_) : s(Blocks.f_50136_);
            }
        }
    }

    @Override public BlockState sub(String zone, RandomSource r) {
        return zone.equals("garden") ? s(Blocks.f_50493_) : zone.equals("vault") ? s(Blocks.f_50354_) : s(Blocks.f_152550_);
    }
    /**
     * One block in three cases, when the bound-3 draw is 0.
     */
    @Override public BlockState deep(RandomSource r) { return r.m_188503_(3) == 0 ? s(Blocks.f_152496_) : s(Blocks.f_152550_); }
    @Override public BlockState liquid() { return s(Blocks.f_49990_); }
}
