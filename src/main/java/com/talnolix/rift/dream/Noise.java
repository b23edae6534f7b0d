package com.talnolix.rift.dream;

/**
 * Deterministic value noise for the rift layouts: a lattice hash and its fractal sum. Both read
 * only their arguments, so a column always gets the same value whatever order it is built in.
 */
public final class Noise {

    private Noise() {}

    /** A value in [0, 1) for the lattice point (x, z) under this seed. */
    public static double hash(long seed, int x, int z) {
        // Different multipliers for x and z make swapping the coordinates change the mix.
        long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL);
        // Multiply-xorshift rounds, so neighbouring points give unrelated values.
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        // The top 53 bits times 2^-53 spread evenly over [0, 1) and never reach 1.
        return (h >>> 11) * 0x1.0p-53;
    }

    /**
     * Fractal Brownian motion: {@code octaves} layers of smoothed value noise, each at twice the
     * frequency and half the weight of the one before, divided by the weights summed so the result
     * stays in [0, 1).
     */
    public static double fbm(long seed, double x, double z, int octaves) {
        double sum = 0, amp = 1, total = 0, f = 1;
        for (int o = 0; o < octaves; o++) {
            // Each octave gets its own seed, so the layers do not repeat one lattice.
            sum += value(seed + o * 1013L, x * f, z * f) * amp;
            total += amp;
            amp *= 0.5;
            f *= 2;
        }
        // With octaves ≤ 0 nothing is summed and 0 is returned instead of dividing by zero. Three
        // octaves weigh 1, 0.5 and 0.25, so the total is 1.75.
        return total == 0 ? 0 : sum / total;
    }

    /** Value noise: the four surrounding lattice hashes blended with smoothstep easing. */
    private static double value(long seed, double x, double z) {
        // floor, not a cast, so negative coordinates use the lower lattice point.
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double tx = x - x0, tz = z - z0;
        // Smoothstep 3t² − 2t³ flattens the blend at lattice points so cells meet without creases.
        // t = 0.25 gives 0.15625; t = 0.5 stays 0.5.
        tx = tx * tx * (3 - 2 * tx);
        tz = tz * tz * (3 - 2 * tz);
        double a = hash(seed, x0, z0), b = hash(seed, x0 + 1, z0);
        double c = hash(seed, x0, z0 + 1), d = hash(seed, x0 + 1, z0 + 1);
        double top = a + (b - a) * tx, bottom = c + (d - c) * tx;
        // This is a weighted average of four values in [0, 1), so the result stays in [0, 1).
        return top + (bottom - top) * tz;
    }
}
