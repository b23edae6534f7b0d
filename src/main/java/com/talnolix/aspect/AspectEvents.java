/*
 * Routes Forge server events into the player's active AspectBehavior and into the Allies rules.
 * The player tick detects aspect changes through LAST_ASPECT, decays cooldowns, ticks buffs and
 * the behavior, regenerates essence once a second and syncs abilities every 10 ticks. Damage flows
 * in stages: onHurt lets the attacker's hooks reshape the amount before the victim's hook. The two
 * LivingDamageEvent handlers then react to the final amount. Ally handlers cancel friendly attacks
 * and refused targets and drive Allies.tickAlly. LAST_ASPECT is the only state kept here and is
 * cleared on logout.
 */
package com.talnolix.aspect;

import com.talnolix.aspect.behavior.ShadowSlave;
import com.talnolix.aspect.behavior.Werewolf;
import com.talnolix.clan.ClanPerks;
import com.talnolix.duel.Duels;
import com.talnolix.forge.ForgedArmorItem;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.soul.SoulStats;
import com.talnolix.trait.Traits;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Forge events routed into the aspect behaviors and the ally rules. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AspectEvents {

    /** Tracks which aspect each player had last tick, to detect changes. */
    private static final Map<UUID, ResourceLocation> LAST_ASPECT =
            new HashMap<>();

    /** Cooldown decay + essence regeneration + per-second behavior ticking. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Tick events fire in both phases, so filtering to END runs this work once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        // Players without soul data skip all aspect work, including the aspect-change check.
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) return;

        // Aspect changed? Let the old behavior clean up its effects, clear buffs.
        ResourceLocation previous = LAST_ASPECT.get(sp.m_20148_());
        // The containsKey test covers the first tick after login, when both the previous and
        // current aspect can be null. Objects.equals(null, null) is true, so without it the buff
        // reset and full sync would never run for such a player.
        if (!Objects.equals(previous, data.getAspect()) || !LAST_ASPECT.containsKey(sp.m_20148_())) {
            // onLogout doubles as the old aspect's cleanup hook; a null previous aspect simply
            // yields no behavior here.
            AspectBehavior old = Abilities.behavior(previous);
            if (old != null) old.onLogout(sp);
            Buffs.clear(sp);
            // The new aspect is recorded before the full sync, so the next tick sees no change.
            LAST_ASPECT.put(sp.m_20148_(), data.getAspect());
            Abilities.sync(sp, true);
        }

        // The cooldown-rate trait may double this tick's cooldown decrement.
        float quick = Traits.stat(data, "cooldown_rate");
        // With quick at 0.25, roughly one tick in four takes 2 off each cooldown instead of 1.
        int step = (quick > 0 && sp.m_217043_().m_188501_() < quick) ? 2 : 1;
        // Five cooldown slots, 0 through 4; only positive ones are decremented.
        for (int i = 0; i < 5; i++) {
            if (data.getCooldown(i) > 0) {
                data.setCooldown(i, data.getCooldown(i) - step);
            }
        }

        Buffs.tick(sp);

        AspectBehavior behavior = Abilities.active(data);
        // Tuning is loaded only when a behavior exists, and every use of tuning below is guarded
        // by the same null check.
        AspectTuning tuning = behavior == null ? null : AspectTuningLoader.get(data.getAspect());
        if (behavior != null) behavior.tick(sp, data, tuning);

        // Once a second: essence regeneration toward the stat-derived cap,
        // then the per-second behavior hook.
        if (sp.f_19797_ % 20 == 0) {
            float max = Abilities.maxEssence(data);
            // Regeneration pauses while a transformation is active, but the clamp below still
            // applies.
            if (data.getEssence() < max && !Transformations.active(sp)) {
                float aspectRegen = behavior == null ? 1.0f : behavior.essenceRegenMultiplier(sp, data, tuning);
                // The multipliers compound. With essence 95 of 100 and a combined gain of 8, the
                // result is min(100, 103) = 100, so essence never overshoots the cap.
                data.setEssence(Math.min(max, data.getEssence()
                        + SoulStats.essenceRegenPerSecond(max) * ClanPerks.essenceRegenMultiplier(data)
                        * Traits.multiplier(data, "essence_regen") * aspectRegen
                        * ForgedArmorItem.essenceRegenMultiplier(sp)));
            } else if (data.getEssence() > max) {
                // Reached when the cap has dropped below the current essence, whether or not a
                // transformation is active.
                data.setEssence(max);   // clamp to a lowered cap
            }
            // tickSecond runs every second even when essence is full.
            if (behavior != null) behavior.tickSecond(sp, data, tuning);
        }

        // Light sync every 10 ticks; the full sync (true) runs on aspect change, login, dimension
        // change and respawn.
        if (sp.f_19797_ % 10 == 0) Abilities.sync(sp, false);
    }

    /** Offence and defence routed through the active aspect's hooks. */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        float amount = event.getAmount();

        // Self-inflicted damage skips the attacker hooks. onMeleeHit receives onDealDamage's
        // output, so a ×1.5 deal hook then +2 melee hook turns 10 into 17.
        if (source.m_7639_() instanceof ServerPlayer attacker && attacker != target) {
            SoulData data = SoulDataHelper.get(attacker).orElse(null);
            AspectBehavior behavior = data == null ? null : Abilities.active(data);
            if (behavior != null) {
                AspectTuning tuning = AspectTuningLoader.get(data.getAspect());
                amount = behavior.onDealDamage(attacker, target, source, amount, tuning);
                if (isMelee(attacker, source)) {
                    amount = behavior.onMeleeHit(attacker, target, amount, tuning);
                }
            }
        }
        // The victim hook sees the amount already changed by the attacker, so in PvP both players'
        // aspects apply in turn.
        if (target instanceof ServerPlayer victim) {
            SoulData data = SoulDataHelper.get(victim).orElse(null);
            AspectBehavior behavior = data == null ? null : Abilities.active(data);
            if (behavior != null) {
                amount = behavior.onTakeDamage(victim, source, amount, AspectTuningLoader.get(data.getAspect()));
            }
        }
        // A negative result from any hook is floored at 0.
        event.setAmount(Math.max(0f, amount));
    }

    /** Sneaking players whose aspect cannot hide are seen more easily. */
    @SubscribeEvent
    public static void onVisibility(LivingEvent.LivingVisibilityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp) || !sp.m_6144_()) return;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data != null && data.getRank().atLeast(Rank.SLEEPER)
                && ShadowSlave.cannotHide(data)) {
            // Raising the multiplier makes the sneaking player easier to notice.
            event.modifyVisibility(1.25D);
        }
    }

    /** Kill routing to the killer's active aspect. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only kills credited to another server player reach an aspect.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer killer) || killer == event.getEntity()) return;
        SoulData data = SoulDataHelper.get(killer).orElse(null);
        AspectBehavior behavior = data == null ? null : Abilities.active(data);
        if (behavior != null) behavior.onKill(killer, data, event.getEntity(), AspectTuningLoader.get(data.getAspect()));
    }

    /** Crossing the 30% line fires once per plunge. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamageTaken(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Worked case: max 20 gives a threshold of 6. Health 8 taking 3 ends at 5 and fires. A
        // later hit from 5 does not fire because health started below the line. A lethal hit is
        // excluded by after > 0.
        float max = sp.m_21233_();
        float before = sp.m_21223_();
        float after = before - event.getAmount();
        if (before >= max * 0.3f && after < max * 0.3f && after > 0) {
            SoulData data = SoulDataHelper.get(sp).orElse(null);
            AspectBehavior behavior = data == null ? null : Abilities.active(data);
            if (behavior != null) behavior.onLowHealth(sp, data, AspectTuningLoader.get(data.getAspect()));
        }
    }

    /** Melee hits that actually landed — afterMeleeHit only. */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent event) {
        DamageSource source = event.getSource();
        if (!(source.m_7639_() instanceof ServerPlayer attacker) || !isMelee(attacker, source)) return;
        SoulData data = SoulDataHelper.get(attacker).orElse(null);
        AspectBehavior behavior = data == null ? null : Abilities.active(data);
        if (behavior != null) {
            // The amount passed is the one this damage event reports, not the LivingHurtEvent
            // amount.
            behavior.afterMeleeHit(attacker, event.getEntity(), event.getAmount(),
                    AspectTuningLoader.get(data.getAspect()));
        }
    }

    /**
     * Allies never hurt their owner's side: the attack is cancelled and the
     * attacker drops that target. Victims on the owner's duel opponent's side
     * and frenzied werewolves are exempt.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAllyAttack(LivingAttackEvent event) {
        // HIGH priority lets this check cancel before normal-priority handlers such as onAttack
        // run.
        DamageSource source = event.getSource();
        Entity src = source.m_7639_();
        if (src == null || src == event.getEntity() || event.getEntity().m_9236_().m_5776_()) return;
        // A frenzied werewolf's attacks bypass every friendly-fire rule.
        if (src instanceof ServerPlayer frenzied && Werewolf.frenzied(frenzied)) return;
        UUID owner = Allies.allyOf(src);
        // Only an allied attacker hitting someone friendly to its owner reaches cancellation.
        if (owner == null || !Allies.isFriendly(owner, event.getEntity())) return;
        // A player's side is their own UUID; a mob's side is its owner, or null for an unowned
        // mob.
        UUID victimSide = event.getEntity() instanceof Player p ? p.m_20148_() : Allies.allyOf(event.getEntity());
        // Owner A dueling B: an ally of A may still hit B or B's allies even when B shares A's
        // party.
        if (victimSide != null && Duels.opponent(owner) != null
                && victimSide.equals(Duels.opponent(owner))) return;
        event.setCanceled(true);
        // The target is dropped only when it is the victim, so the ally stops repeating a blocked
        // swing.
        if (src instanceof Mob m && m.m_5448_() == event.getEntity()) {
            m.m_6710_(null);
        }
    }

    /**
     * Lets the victim's aspect cancel any incoming attack outright.
     */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        AspectBehavior behavior = data == null ? null : Abilities.active(data);
        if (behavior != null && behavior.ignoresDamage(sp, event.getSource())) {
            event.setCanceled(true);
        }
    }

    /**
     * Forwards the amount the shield absorbed to the aspect.
     */
    @SubscribeEvent
    public static void onShieldBlock(ShieldBlockEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        AspectBehavior behavior = data == null ? null : Abilities.active(data);
        if (behavior != null) {
            behavior.onShieldBlock(sp, event.getDamageSource(), event.getBlockedDamage(),
                    AspectTuningLoader.get(data.getAspect()));
        }
    }

    /**
     * An aspect can veto a heal by its amount.
     */
    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        AspectBehavior behavior = data == null ? null : Abilities.active(data);
        if (behavior != null && behavior.blocksHeal(sp, event.getAmount())) {
            event.setCanceled(true);
        }
    }

    /** Allied mobs refuse the targets their ally rules forbid. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        // refusesTarget is false for non-allies and for a null new target, so clearing a target is
        // never blocked.
        if (Allies.refusesTarget(event.getEntity(), event.getNewTarget())) {
            event.setCanceled(true);
        }
    }

    /** Ally upkeep, every 10 ticks. */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Upkeep runs on every tenth tick, so tickAlly's own 20-tick particle check passes on
        // every other call.
        if (event.getEntity() instanceof Mob m
                && m.f_19797_ % 10 == 0
                && m.m_9236_() instanceof ServerLevel level
                && Allies.allyOf(m) != null) {
            Allies.tickAlly(m, level);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // The behavior is resolved from the stored aspect, so it still gets cleanup when it is
            // not the active one.
            SoulDataHelper.get(sp).ifPresent(d -> {
                AspectBehavior behavior = Abilities.behavior(d.getAspect());
                if (behavior != null) behavior.onLogout(sp);
            });
            Buffs.clear(sp);
            Abilities.forget(sp);
            // Removing the entry makes the containsKey check trigger a reset and full sync after
            // the next login.
            LAST_ASPECT.remove(sp.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // A full sync on login, matching the dimension-change and respawn handlers below.
        if (event.getEntity() instanceof ServerPlayer sp) Abilities.sync(sp, true);
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) Abilities.sync(sp, true);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) Abilities.sync(sp, true);
    }

    /**
     * Both conditions must hold: the entity the source reports is the attacker itself, and the
     * source carries the listed damage type. onHurt and onDamage share this test, so they agree on
     * what counts as melee.
     */
    private static boolean isMelee(ServerPlayer attacker, DamageSource source) {
        return source.m_7640_() == attacker
                && source.m_276093_(DamageTypes.f_268464_);
    }

    private AspectEvents() {}
}
