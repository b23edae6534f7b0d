package com.talnolix.aspect;

import com.talnolix.soul.SoulData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Per-aspect hook surface. Every default is "no opinion", so each aspect
 * overrides only what it means.
 */
public interface AspectBehavior {

    /** Handle an ability cast. */
    boolean use(ServerPlayer player, SoulData data, int slot, AspectTuning.Ability ability, AspectTuning tuning);

    /** Once per server tick for the player. */
    default void tick(ServerPlayer player, SoulData data, AspectTuning tuning) {}

    /** Once per second (every 20 ticks) for the player — cheap periodic work. */
    default void tickSecond(ServerPlayer player, SoulData data, AspectTuning tuning) {}

    /** The player deals damage. Any source. */
    default float onDealDamage(ServerPlayer player, LivingEntity target,
            DamageSource source, float amount, AspectTuning tuning) {
        return amount;
    }

    /** The player landed a melee hit. */
    default float onMeleeHit(ServerPlayer player, LivingEntity target, float amount, AspectTuning tuning) {
        return amount;
    }

    /**
     * Fires once the melee hit's damage is actually applied — for effects that
     * should only react to the strike, not change it.
     */
    default void afterMeleeHit(ServerPlayer player, LivingEntity target, float dealt, AspectTuning tuning) {}

    /** The player takes damage. Return a new total amount. */
    default float onTakeDamage(ServerPlayer player, DamageSource source,
            float amount, AspectTuning tuning) {
        return amount;
    }

    /** Should this incoming hit be cancelled outright? */
    default boolean ignoresDamage(ServerPlayer player, DamageSource source) {
        return false;
    }

    /** The player's shield blocked damage. */
    default void onShieldBlock(ServerPlayer player, DamageSource source,
            float blocked, AspectTuning tuning) {}

    /** The player is about to be healed. Return true to cancel the heal. */
    default boolean blocksHeal(ServerPlayer player, float amount) {
        return false;
    }

    /** The player logged out (cleanup). */
    default void onLogout(ServerPlayer player) {}

    /** The player's attacks have killed. */
    default void onKill(ServerPlayer player, SoulData data, LivingEntity victim, AspectTuning tuning) {}

    /** Player dropped below 30% health — crossing once, not every hit. */
    default void onLowHealth(ServerPlayer player, SoulData data, AspectTuning tuning) {}

    /** Cost multiplier applied when this aspect's ability is cast. */
    default float costMultiplier(ServerPlayer player, SoulData data, int slot) {
        return 1.0f;
    }

    /** Multiplier on the passive essence regeneration. */
    default float essenceRegenMultiplier(ServerPlayer player, SoulData data, AspectTuning tuning) {
        return 1.0f;
    }
}
