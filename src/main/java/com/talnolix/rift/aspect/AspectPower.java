package com.talnolix.rift.aspect;

import com.talnolix.rift.eclipse.SecondAspects;
import com.talnolix.rift.monarch.Monarch;
import com.talnolix.soul.Rank;

import net.minecraft.resources.ResourceLocation;

/**
 * Maps aspects to ranks: second aspects carry their own rank, monarch aspects
 * a fixed one, and every other aspect a rank derived from its pool weight.
 */
public final class AspectPower {

    private AspectPower() {}

    /**
     * Rank derived from pool weight: the heavier (more common) the aspect,
     * the lower its rank. Weights of 0 or below fall back to Transcendent.
     */
    public static Rank fromWeight(int weight) {
        // Thresholds are checked from heaviest down, so the first match wins. Weight 30 gives
        // Sleeper and weight 4 gives Ascended.
        if (weight >= 25) return Rank.SLEEPER;
        if (weight >= 10) return Rank.AWAKENED;
        if (weight >= 4) return Rank.ASCENDED;
        if (weight == 3) return Rank.TRANSCENDENT;
        if (weight == 2) return Rank.SUPREME;
        if (weight == 1) return Rank.SACRED;
        // Reached only for weights of 0 or below, since 1, 2 and 3 are handled above.
        return Rank.TRANSCENDENT;
    }

    /** Fixed rank of each monarch's aspect. */
    public static Rank monarch(Monarch m) {
        return switch (m) {
            case STONE, PLAGUE, BEAST -> Rank.SUPREME;
            case FROST, DESTRUCTION -> Rank.SACRED;
            // Every monarch not listed above gets Divine, so a new monarch constant lands here
            // unless it is added to a case.
            default -> Rank.DIVINE;
        };
    }

    /**
     * Rank of an aspect: a second-aspect definition wins, then monarch
     * aspects, and otherwise the rank follows from the pool weight.
     */
    public static Rank of(ResourceLocation id, int weight) {
        // The second-aspect lookup runs first, so an id defined there ignores both its monarch
        // rank and its weight.
        SecondAspects.Def second = SecondAspects.get(id);
        if (second != null) return second.rank();
        // This is a linear scan over all monarchs. The first monarch whose aspect equals the id
        // decides the rank.
        for (Monarch m : Monarch.values()) {
            if (m.aspect().equals(id)) return monarch(m);
        }
        return fromWeight(weight);
    }
}
