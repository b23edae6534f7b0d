package com.talnolix.rift.dream.front;

import com.talnolix.rift.dream.Noise;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The school front's ground: a flat campus pad around the central axis,
 * rolling wild ground beyond it, a sunken pond to the west, a grove to the
 * east and a graveyard to the south-west.
 */
public final class SchoolLayout extends FrontLayout {

    /**
     * One shared instance; SchoolBuilder reads its zones and ground heights.
     */
    public static final SchoolLayout I = new SchoolLayout();

    // ---- Campus pad level and bounds ----
    public static final int Y = 76;
    public static final int POND_Y = 70;          // pond water surface
    public static final int HALF_X = 72;
    public static final int CAMPUS_N = -150;
    public static final int CAMPUS_S = 132;

    private SchoolLayout() {
        // Y is passed twice; the other values' meaning lies with FrontLayout.
        super(21000, Y, Y, -40, 3935717L);
    }

    private static BlockState s(Block block) {
        return block.m_49966_();
    }

    /** Whether the column lies on the flat campus pad. */
    public boolean onCampus(int x, int z) {
        // Z bounds are absolute, and only X is relative to the axis.
        return Math.abs(x - cx) <= HALF_X && z >= CAMPUS_N && z <= CAMPUS_S;
    }

    /** How much campus pad (vs wild) at this X/Z, feathered over 16 blocks
     *  outside the pad's edges. */
    private double campusBlend(int x, int z) {
        // ox and oz are the distances outside the pad on each axis, zero inside, so the blend is 1
        // on the pad. At 8 blocks out on one axis the value is 1 - smooth(0.5).
        double ox = Math.max(0, Math.abs(x - cx) - HALF_X);
        double oz = Math.max(0, Math.max(CAMPUS_N - z, z - CAMPUS_S));
        return 1.0 - smooth(Math.sqrt(ox * ox + oz * oz) / 16.0);
    }

    /** 0 at the pond center, 1 at its shore. */
    private double pond(int x, int z) {
        // Pond centre at (cx - 118, 20), radius 26.
        return dist(x, z, cx - 118, 20) / 26.0;
    }

    @Override
    protected double wildHeight(int x, int z) {
        // Broad rolling swells, with extra small hills far east of the campus.
        double h = 79 + (Noise.fbm(seed, x / 50.0, z / 50.0, 4) - 0.5) * 16;
        if (x > cx + 85) {
            h += (Noise.fbm(seed + 7, x / 20.0, z / 20.0, 2) - 0.5) * 6;
        }
        // Carve the pond basin.
        double pd = pond(x, z);
        // The pond is carved toward y 66, below the water surface of 70, so the basin holds water.
        if (pd < 1.0) h = lerp(h, 66, 1.0 - smooth(pd));
        // Flatten toward the campus pad.
        return lerp(h, 76, campusBlend(x, z));
    }

    /** Which zone a wild column lies in. */
    @Override
    protected String wildZone(int x, int z, int ground) {
        // The 1.2 factor lets low ground just past the shore still count as pond.
        if (ground <= 70 && pond(x, z) < 1.2) return "pond";
        if (onCampus(x, z)) return "quad";
        if (x > cx + 78) return "grove";
        if (x < cx - 76 && z > 60) return "graveyard";
        return "grounds";
    }

    @Override
    public int liquidTop(String zone) {
        // A value of 0 means no liquid for the other zones.
        return zone.equals("pond") ? POND_Y : 0;
    }

    /** Surface block by zone. */
    @Override
    public BlockState top(String z, int x, int wz, RandomSource r) {
        int t = r.m_188503_(100);
        switch (z) {
            case "camp", "road" -> {
                return t < 60 ? s(Blocks.f_50222_)
                        : (t < 85 ? s(Blocks.f_50387_)
                        : s(Blocks.f_50223_));
            }
            case "arena" -> {
                // A centre disc, a checkered ring out to 24, then the plain surface.
                double d = arenaDist(x + 0.5, wz + 0.5);
                if (d <= 5) return s(Blocks.f_152555_);
                // The checkered ring alternates on (x + z) parity.
                if (d <= 24) return (((x + wz) & 1) == 0)
                        ? s(Blocks.f_50222_) : s(Blocks.f_50387_);
                return (t < 80) ? s(Blocks.f_50440_)
                        : s(Blocks.f_152481_);
            }
            case "pond" -> {
                return (t < 60) ? s(Blocks.f_50129_)
                        : s(Blocks.f_49994_);
            }
            case "grove" -> {
                return (t < 55) ? s(Blocks.f_50599_)
                        : (t < 85 ? s(Blocks.f_50440_)
                        : s(Blocks.f_50546_));
            }
            case "graveyard" -> {
                return (t < 55) ? s(Blocks.f_50546_)
                        : (t < 85 ? s(Blocks.f_50440_)
                        : s(Blocks.f_50599_));
            }
            case "quad" -> {
                // A paved strip along the central axis
                return Math.abs(x - cx) <= 3 ? s(Blocks.f_50222_)
                        : (t < 92 ? s(Blocks.f_50440_)
                        : s(Blocks.f_152481_));
            }
            default -> {
                return (t < 90) ? s(Blocks.f_50440_)
                        : s(Blocks.f_50546_);
            }
        }
    }

    @Override
    public BlockState sub(String z, RandomSource r) {
        return s(Blocks.f_50493_);
    }

    @Override
    public BlockState deep(RandomSource r) {
        return r.m_188503_(3) == 0 ? s(Blocks.f_50334_) : s(Blocks.f_50069_);
    }

    @Override
    public BlockState liquid() {
        return s(Blocks.f_49990_);
    }
}
