package com.talnolix.nightmare.second;

import com.talnolix.creature.CreatureRank;
import com.talnolix.dream.DreamConfig;

/**
 * Every Second Nightmare difficulty number in one place, scaled by tier and by player count
 * through config multipliers.
 */
public final class NightmareScaling {

    private NightmareScaling() {}

    /** Players beyond the first, clamped at zero. */
    private static int extra(int players) {
        return Math.max(0, players - 1);
    }

    /** Creature HP multiplier (no tier: tiers scale the boss). */
    public static double creatureHealth(int players) {
        return 1.0 + DreamConfig.SN_HEALTH_PER_PLAYER.get() * extra(players);
    }

    /** Creature damage multiplier. */
    public static double damage(int tier, int players) {
        return tierDamage(tier) * (1.0 + DreamConfig.SN_DAMAGE_PER_PLAYER.get() * extra(players));
    }

    /** Boss HP = its base × tier × player scaling. */
    public static double bossHealth(double base, int tier, int players) {
        // Reuses the creature player multiplier, so player scaling is the same for boss and
        // creatures.
        return base * tierHealth(tier) * creatureHealth(players);
    }

    /** Armor points added to the boss per extra player. */
    public static double bossArmor(int players) {
        return DreamConfig.SN_ARMOR_PER_PLAYER.get() * extra(players);
    }

    /** Population of an encounter, scaled by player count. */
    public static int creatures(int base, int players) {
        if (base <= 0) return 0;
        // A zero or negative base stays zero whatever the player count; with 0.5 per player, base
        // 4 and 3 players gives 8.
        return (int) Math.round(base * (1.0 + DreamConfig.SN_CREATURES_PER_PLAYER.get() * extra(players)));
    }

    /** How many creatures a wave spawns (objective's base + tier + players). */
    public static int waveSize(NightmarePlan plan, int players) {
        // Tier adds one base creature per tier above 2 before player scaling.
        return creatures(plan.objective.waveSize() + Math.max(0, plan.tier - 2), players);
    }

    /** Seconds a wave must be survived: the objective's, stretched by tier. */
    public static int surviveSeconds(NightmarePlan plan) {
        // Each tier above 2 adds a quarter: 60 seconds at tier 4 becomes 90.
        return (int) Math.round(plan.objective.seconds() * (1.0 + 0.25 * Math.max(0, plan.tier - 2)));
    }

    /** Creatures climb one rank per tier above tier 2, capped at the highest rank. */
    public static CreatureRank rank(CreatureRank base, int tier) {
        CreatureRank[] all = CreatureRank.values();
        // Rank index is capped so a high tier never runs past the last rank.
        return all[Math.min(all.length - 1, base.ordinal() + Math.max(0, tier - 2))];
    }

    public static double tierHealth(int tier) {
        // Tier 4 and above use their own config, tier 3 its own, tiers 1 and 2 stay at 1.0.
        if (tier >= 5) return DreamConfig.SN_T5_HEALTH.get();
        if (tier >= 4) return DreamConfig.SN_T4_HEALTH.get();
        if (tier == 3) return DreamConfig.SN_T3_HEALTH.get();
        return 1.0;
    }

    public static double tierDamage(int tier) {
        if (tier >= 5) return DreamConfig.SN_T5_DAMAGE.get();
        if (tier >= 4) return DreamConfig.SN_T4_DAMAGE.get();
        if (tier == 3) return DreamConfig.SN_T3_DAMAGE.get();
        return 1.0;
    }
}
