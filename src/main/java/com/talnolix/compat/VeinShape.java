package com.talnolix.compat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;

/**
 * A vein's three-dimensional shape, sampled from noise.
 *
 * <p>A slow toggle field decides where a vein exists, thinning toward the ends of the
 * Y range; within it, a ridged field limits the vein to strands, and a richness curve
 * plus a gap field decide which strand blocks are ore and which are filler.
 */
public final class VeinShape {

    public enum Part { NONE, FILLER, ORE }

    /** Shapes are pure functions of the world seed, salt and scales — built once each and reused. */
    private static final Map<Long, VeinShape> CACHE = new ConcurrentHashMap<>();

    private final long seed;
    private final ImprovedNoise toggleA, toggleB, ridgeA, ridgeB, gap;
    private final double toggleScale;
    private final double strandScale;

    private VeinShape(long seed, double toggleScale, double strandScale) {
        this.seed = seed;
        this.toggleScale = toggleScale;
        this.strandScale = strandScale;
        // The five fields draw from one random source in a fixed order; changing that order
        // changes every vein.
        RandomSource r = new LegacyRandomSource(seed);
        toggleA = new ImprovedNoise(r);
        toggleB = new ImprovedNoise(r);
        ridgeA = new ImprovedNoise(r);
        ridgeB = new ImprovedNoise(r);
        gap = new ImprovedNoise(r);
    }

    /**
     * The shared, cached shape for a world seed and a vein's salt. The scales multiply the
     * noise frequencies of the toggle and strand fields.
     */
    public static VeinShape of(long worldSeed, long salt, double toggleScale, double strandScale) {
        // The cache key mixes the seed, salt and the bit patterns of both scales.
        long key = worldSeed * 31 + salt * 1000003L
                + Double.doubleToLongBits(toggleScale) * 7 + Double.doubleToLongBits(strandScale);
        // The salt is multiplied by an odd constant and XORed into the seed, so each salt gives
        // its own noise seed.
        return CACHE.computeIfAbsent(key, k -> new VeinShape(worldSeed ^ (salt * 0x9E3779B97F4A7C15L),
                toggleScale, strandScale));
    }

    /**
     * What a block is: ore ({@link VeinShape.Part#ORE}), vein filler
     * ({@link VeinShape.Part#FILLER}), or outside the vein ({@link VeinShape.Part#NONE}).
     *
     * @param threshold the toggle strength a vein needs — larger means a smaller, rarer vein
     * @param minRich   ore chance at the threshold
     * @param maxRich   ore chance at the threshold plus 0.2 and above
     */
    public Part at(int x, int y, int z, int minY, int maxY, int fade, double threshold,
                   double minRich, double maxRich) {
        if (y < minY || y > maxY) return Part.NONE;

        // The vein's toggle: two slow noise fields summed.
        double tf = 1.5 / 256.0 * toggleScale;
        double toggle = (toggleA.m_164308_(x * tf, y * tf, z * tf)
                + toggleB.m_164308_(x * tf * 1.0181, y * tf * 1.0181, z * tf * 1.0181)) * 0.8333;
        double strength = Math.abs(toggle);
        // Thin toward the ends of the Y range: a penalty of up to 0.2 within `fade` blocks of either end.
        int edge = Math.min(maxY - y, y - minY);
        // Maps the distance to the edge, from 0 up to fade, onto a penalty from -0.2 up to 0; e.g.
        // with fade 20, a block 10 from the edge gets -0.1.
        double thin = Mth.m_144851_(edge, 0.0, Math.max(1, fade), -0.2, 0.0);
        if (strength + thin < threshold) return Part.NONE;

        // The source depends only on the seed and position, so the same block always rolls the
        // same values.
        RandomSource r = positional(x, y, z);

        // Drop a random 30% of blocks, then keep only where both ridge fields are near zero.
        if (r.m_188501_() > 0.7F) return Part.NONE;
        double rf = 1.0 / 32.0 * strandScale;
        double ridged = Math.max(Math.abs(ridgeA.m_164308_(x * rf, y * rf, z * rf)),
                Math.abs(ridgeB.m_164308_(x * rf, y * rf, z * rf))) - 0.08;
        // A block is kept only where both ridge fields are within 0.08 of zero, which leaves thin
        // strands.
        if (ridged >= 0.0) return Part.NONE;

        // Richness rises from minRich at the threshold to maxRich at the threshold plus 0.2 and is
        // clamped beyond that.
        double richness = Mth.m_144851_(strength, threshold, threshold + 0.2, minRich, maxRich);

        // Ore where the richness roll passes and the gap field doesn't cut it out.
        double gf = 1.0 / 32.0 * strandScale;
        // This is the second roll from the same positional source, made after the 30% drop roll.
        if (r.m_188501_() < richness && gap.m_164308_(x * gf, y * gf, z * gf) > -0.3) {
            return Part.ORE;
        }
        return Part.FILLER;
    }

    /** A random source derived from the seed and the block position. */
    private RandomSource positional(int x, int y, int z) {
        long h = seed;
        h = h * 6364136223846793005L + x * 2685821657736338717L;
        h = h * 6364136223846793005L + y * 0x9E3779B97F4A7C15L;
        h = h * 6364136223846793005L + z * 0xBF58476D1CE4E5B9L;
        // Folding the high bits down spreads them into the low bits the random source uses.
        h ^= (h >>> 29);
        return new LegacyRandomSource(h);
    }
}
