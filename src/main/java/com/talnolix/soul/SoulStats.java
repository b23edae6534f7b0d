package com.talnolix.soul;

import com.talnolix.config.SoulConfig;

/**
 * Derived soul stats: Soul Core capacity and fill, the essence pool, and the health and damage
 * bonuses by rank.
 */
public final class SoulStats {

    // Flat max health added by rank.
    private static final double[] RANK_HEALTH = {0.0, 0.0, 2.0, 6.0, 12.0, 20.0, 30.0, 42.0, 56.0, 72.0};
    // Flat attack damage added by rank.
    private static final double[] RANK_DAMAGE = {0.0, 0.0, 0.5, 1.5, 3.0, 5.0, 7.5, 10.5, 14.0, 18.0};

    // What a full core adds on top of that.
    private static final double FULL_CORE_HEALTH = 4.0;
    private static final double FULL_CORE_DAMAGE = 1.0;

    /** Soul Core capacity for this rank (0 for ranks below Sleeper). */
    public static int capacity(Rank rank) {
        // All ranks above Awakened share the ascended capacity.
        return switch (rank) {
            case NONE, ASPIRANT -> 0;
            case SLEEPER -> SoulConfig.SLEEPER_CAPACITY.get();
            case AWAKENED -> SoulConfig.AWAKENED_CAPACITY.get();
            default -> SoulConfig.ASCENDED_CAPACITY.get();
        };
    }

    /** How full the Soul Core is, 0..1. */
    public static double fill(int fragments, int capacity) {
        // A zero or negative capacity gives 0 rather than dividing by zero; fill is capped at 1
        // but not floored, so negative fragments would go below 0.
        if (capacity <= 0) {
            return 0.0;
        }
        return Math.min(1.0, (double) fragments / capacity);
    }

    // The essence pool by rank. A full core adds half again, and an empty pool refills in a minute.
    private static final float[] RANK_ESSENCE = {0f, 0f, 100f, 200f, 400f, 700f, 1100f, 1600f, 2200f, 3000f};
    private static final float FULL_CORE_ESSENCE_BONUS = 0.5f;
    private static final float SECONDS_TO_REFILL = 60f;

    /** Our essence maximum for this rank at this fill. */
    public static float maxEssence(Rank rank, double fill) {
        // Indexed by rank ordinal, so the arrays need one entry per rank in declaration order. For
        // example, 400 at rank ordinal 4 with a half-full core gives 400 * 1.25 = 500.
        return (float) (RANK_ESSENCE[rank.ordinal()] * (1.0 + FULL_CORE_ESSENCE_BONUS * fill));
    }

    /** Essence per second, so an empty pool refills in SECONDS_TO_REFILL. */
    public static float essenceRegenPerSecond(float maxEssence) {
        // For example, a 500 maximum regenerates 500 / 60 ≈ 8.33 per second.
        return maxEssence / SECONDS_TO_REFILL;
    }

    /** Extra max health from rank + core fill. Stays zero below Sleeper. */
    public static double healthBonus(Rank rank, double fill) {
        if (!rank.atLeast(Rank.SLEEPER)) {
            return 0.0;
        }
        // For example, rank ordinal 3 with a full core gives 6 + 4 = 10 extra health.
        return RANK_HEALTH[rank.ordinal()] + fill * FULL_CORE_HEALTH;
    }

    /** Extra flat attack damage from rank + core fill. */
    public static double damageBonus(Rank rank, double fill) {
        if (!rank.atLeast(Rank.SLEEPER)) {
            return 0.0;
        }
        // For example, rank ordinal 5 at half fill gives 5 + 0.5 = 5.5 extra damage.
        return RANK_DAMAGE[rank.ordinal()] + fill * FULL_CORE_DAMAGE;
    }

    private SoulStats() {
    }
}
