/*
 * Connects the nightmare run to Forge events. The player tick counts down queued actions, starts a
 * run when an aspirant has slept long enough, abandons a run when the player has left the
 * nightmare, and otherwise ticks it. A player's death in the nightmare is turned into a queued
 * FAIL, and a boss death from the current run queues a delayed WIN. Any action queued for a player
 * is run before any other per-tick logic for that player. Other handlers clear drops, experience
 * and stale mobs, and stop non-creative players from changing blocks in the nightmare dimension.
 */
package com.talnolix.nightmare;

import com.talnolix.registry.ModItems;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Events of the nightmare.
 *
 * Win, fail and abandon are queued per player and run later from the player
 * tick.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NightmareEvents {

    /**
     * Start fires on the single tick where the sleep counter equals 30, not on every tick after
     * that.
     */
    private static final int SLEEP_TICKS_TO_START = 30;
    /**
     * A WIN queued with 60 counts down for 60 ticks and runs on the 61st.
     */
    private static final int WIN_DELAY_TICKS = 60;

    public enum Action { WIN, FAIL, ABANDON }

    /**
     * ticks holds the player ticks left before the action runs.
     */
    private record Pending(Action action, int ticks) {}

    /** Queued actions by player; at most one per player. */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /**
     * Queues an action unless one is already waiting for this player.
     *
     * @param delayTicks player ticks to wait before running it.
     */
    public static void queue(ServerPlayer sp, Action action, int delayTicks) {
        // The first action queued wins; for example, if a FAIL is waiting, a later WIN is dropped
        // until the FAIL has run.
        PENDING.putIfAbsent(sp.m_20148_(), new Pending(action, delayTicks));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at the end phase, and only for server-side players.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        // Calls FailureHunt.tickAbandon every 200 ticks of the player's tick count, before any
        // pending action is handled.
        if (sp.f_19797_ % 200 == 0) FailureHunt.tickAbandon(sp);

        UUID id = sp.m_20148_();
        Pending pending = PENDING.get(id);
        if (pending != null) {
            // Replaces the record with one fewer tick; a delay of 0 runs on the next tick.
            if (pending.ticks() > 0) {
                PENDING.put(id, new Pending(pending.action(), pending.ticks() - 1));
                return;
            }
            // Removed before dispatch, so anything win, fail or abandon queues goes into a free
            // slot.
            PENDING.remove(id);
            switch (pending.action()) {
                case WIN -> FirstNightmare.win(sp);
                case FAIL -> FirstNightmare.fail(sp);
                case ABANDON -> FirstNightmare.abandon(sp, true);
            }
            // No other nightmare logic runs on the tick an action fires.
            return;
        }

        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // Players without soul data are left alone.
        if (data == null) return;

        if (!data.getNightmare().active) {
            // Starts only if sleep entry is enabled, the player is sleeping, the counter is
            // exactly 30, and the rank is ASPIRANT.
            if (FirstGate.sleepEntry() && sp.m_5803_()
                    && sp.m_36318_() == SLEEP_TICKS_TO_START
                    && data.getRank() == Rank.ASPIRANT) {
                FirstNightmare.start(sp);
            }
            return;
        }

        // Being active while outside the nightmare abandons the run, passing false, while a queued
        // ABANDON passes true.
        if (!FirstNightmare.isInNightmare(sp)) {
            FirstNightmare.abandon(sp, false);
            return;
        }
        FirstNightmare.tick(sp, data);
    }

    /** Dying in the nightmare fails the run instead; slaying the boss wins it. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Only the server side decides deaths here.
        if (entity.m_9236_().m_5776_()) return;

        if (entity instanceof ServerPlayer sp) {
            // The death is canceled only while the player is both in the nightmare and has an
            // active run; other player deaths go through as usual.
            if (FirstNightmare.isInNightmare(sp) && isActive(sp)) {
                event.setCanceled(true);
                sp.m_21153_(sp.m_21233_());
                // Queued with no delay, so FAIL runs on the player's next tick.
                queue(sp, Action.FAIL, 0);
            }
            return;
        }

        // Only entities tagged as the nightmare boss can win a run.
        if (!entity.m_19880_().contains("shadowslave.nightmare_boss")) return;
        // A death from this one damage type does not count as slaying the boss.
        if (event.getSource().m_276093_(DamageTypes.f_268724_)) return;

        UUID ownerId = NightmareMobs.owner(entity);
        ServerPlayer owner = ownerId == null ? null
            : entity.m_20194_().m_6846_().m_11259_(ownerId);
        // The owner must be online and the mob's run id must match the current active run, so a
        // boss from an earlier run cannot win a new one.
        if (owner == null || !isCurrentRun(owner, NightmareMobs.runId(entity))) return;

        Spell.say(owner, "nightmare.shadowslave.boss_slain");
        // Spell.say runs right away; the win waits WIN_DELAY_TICKS.
        queue(owner, Action.WIN, WIN_DELAY_TICKS);
    }

    /**
     * Nightmare mobs drop nothing; dormant creatures drop a soul shard.
     */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        LivingEntity entity = event.getEntity();
        // The nightmare-mob check comes first, so an entity with both tags drops nothing.
        if (entity.m_19880_().contains("shadowslave.nightmare_mob")) {
            event.setCanceled(true);
        } else if (entity.m_19880_().contains("shadowslave.dormant_creature")) {
            // The shard is added on top of the usual drops, at the entity's position.
            event.getDrops().add(new ItemEntity(entity.m_9236_(),
                entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                new ItemStack(ModItems.DORMANT_SOUL_SHARD.get())));
        }
    }

    @SubscribeEvent
    public static void onExperienceDrop(LivingExperienceDropEvent event) {
        // Matches the drop rule: nightmare mobs give no experience.
        if (event.getEntity().m_19880_().contains("shadowslave.nightmare_mob")) {
            event.setCanceled(true);
        }
    }

    /**
     * Removes nightmare mobs whose owner is gone or whose run is no longer the
     * current one.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Checks once every 20 ticks of the entity's own count, not every tick.
        if (entity.f_19797_ % 20 != 0) return;
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        if (!entity.m_19880_().contains("shadowslave.nightmare_mob")) return;

        UUID ownerId = NightmareMobs.owner(entity);
        ServerPlayer owner = ownerId == null ? null
            : level.m_7654_().m_6846_().m_11259_(ownerId);
        // Catches mobs whose owner logged out, whose run ended, or whose run id is from an older
        // run.
        if (owner == null || !isCurrentRun(owner, NightmareMobs.runId(entity))) {
            // After removal the event is canceled, so the rest of this tick's living update does
            // not run for the removed mob.
            entity.m_146870_();
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Null and creative players fall through isProtected and may break blocks.
        if (isProtected(event.getPlayer())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Only player placers are checked; other entities may place blocks.
        if (event.getEntity() instanceof Player player && isProtected(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Only server players are passed on; the queue map is not cleared here.
            FirstNightmare.onLogout(sp);
        }
    }

    /** Non-creative players cannot change blocks in the nightmare dimension. */
    private static boolean isProtected(Player player) {
        // Compares the player's current dimension key with ModDimensions.NIGHTMARE.
        return player != null && !player.m_7500_()
            && player.m_9236_().m_46472_() == ModDimensions.NIGHTMARE;
    }

    private static boolean isActive(ServerPlayer sp) {
        // Missing soul data counts as not active.
        return SoulDataHelper.get(sp).map(d -> d.getNightmare().active).orElse(false);
    }

    /**
     * True only if the run is active and its id equals runId; missing data gives false.
     */
    private static boolean isCurrentRun(ServerPlayer sp, long runId) {
        return SoulDataHelper.get(sp)
            .map(d -> d.getNightmare().active && d.getNightmare().runId == runId)
            .orElse(false);
    }

    private NightmareEvents() {
    }
}
