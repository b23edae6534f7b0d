package com.talnolix.nightmare;

import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.Aspects;
import com.talnolix.dream.DreamRealm;
import com.talnolix.memory.Memories;
import com.talnolix.nightmare.second.SecondNightmare;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;
import com.talnolix.util.Guide;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The First Nightmare arena flow — the trial that gates {@link Rank#SLEEPER}.
 *
 * <p><b>Entry</b> ({@link #start}) — the player's inventory is parked in the nightmare state, a
 * pending aspect is rolled if none is reserved, the player is dressed in ragged leather and moved
 * into the {@link ModDimensions#NIGHTMARE nightmare dimension} at the start of
 * {@link NightmareArena leg A}.
 *
 * <p><b>Checkpoints</b> ({@link #tick}) — each reached ledge heals the player and spawns the mobs of
 * the next leg; the summit spawns the boss.
 *
 * <p><b>Boss</b> ({@link #tickBoss}) — the "Horned Beast", tracked with a boss bar and respawned if
 * it stays missing for too long.
 *
 * <p><b>Win</b> ({@link #win}) — Sleeper rank, the aspect, the {@code first_nightmare} guide entry
 * and a memory, then the player leaves through the dream realm or back home.
 *
 * <p><b>Failure</b> ({@link #fail}) — the stash is restored, a fresh aspect is reserved, the failure
 * counter grows and a hunt is spawned.
 *
 * <p><b>Abandon</b> ({@link #abandon}) — the run is cleared and the stash restored.
 */
public final class FirstNightmare {
    /**
     * Ticks the boss may stay unfound before it is respawned; at 20 ticks per second, 100 is five
     * seconds.
     */
    private static final int BOSS_MISSING_LIMIT = 100;
    /**
     * The three maps below are keyed by player UUID and are never saved, so they are empty after a
     * restart and stage 3 rebuilds them from a tagged scan in findBoss.
     */
    private static final Map<UUID, ServerBossEvent> BOSS_BARS = new HashMap<>();
    /**
     * Maps a player to the UUID of that player's boss, which lets tickBoss skip the entity scan
     * while the boss is alive.
     */
    private static final Map<UUID, UUID> BOSSES = new HashMap<>();
    /**
     * Consecutive ticks without a boss; it is removed whenever the boss is found or spawned, so
     * only an unbroken gap counts.
     */
    private static final Map<UUID, Integer> BOSS_MISSING = new HashMap<>();

    /**
     * Dye applied to the leather rags handed out on entry.
     */
    private static final int RAG_COLOR = 0x5E5548;

    private FirstNightmare() {}

    /** Whether the player is presently inside the nightmare dimension. */
    public static boolean isInNightmare(ServerPlayer player) {
        return player.m_9236_().m_46472_() == ModDimensions.NIGHTMARE;
    }

    /** Whether the player is in the nightmare dimension outside a Second Nightmare run. */
    public static boolean isInFirstNightmare(ServerPlayer player) {
        return isInNightmare(player) && !SecondNightmare.inRun(player);
    }

    // ------------------------------------------------------------------ entry --------------------------------------------------------------------------------------------------------------------------

    /**
     * Begins the First Nightmare. Refuses while an abandonment wait is running, a run is already
     * active, the nightmare dimension is missing, the difficulty is peaceful or the arena lies
     * outside the world border.
     */
    public static boolean start(ServerPlayer player) {
        // The abandonment wait is checked before anything is read or changed, so a refused start
        // leaves no trace.
        long abandonedDaysLeft = FailureHunt.abandonedDaysLeft(player);
        if (abandonedDaysLeft > 0) {
            Spell.whisper(player, "nightmare.shadowslave.abandoned.wait", abandonedDaysLeft);
            return false;
        }

        SoulData data = SoulDataHelper.get(player).orElse(null);
        if (data == null || data.getNightmare().active) {
            return false; // already in one (defensive)
        }
        ServerLevel nightmare = player.f_8924_.m_129880_(ModDimensions.NIGHTMARE);
        if (nightmare == null) {
            Spell.say(player, "nightmare.shadowslave.missing");
            return false;
        }
        if (player.m_9236_().m_46791_() == Difficulty.PEACEFUL) {
            Spell.whisper(player, "nightmare.shadowslave.peaceful");
            return false;
        }
        // The arena origin comes from the server and the player UUID alone, which lets tick,
        // cleanup and start all find the same arena without storing it.
        BlockPos origin = NightmareArena.originFor(player.f_8924_, player.m_20148_());
        Vec3 spawn = NightmareArena.spawnPoint(origin);
        if (!NightmareArena.withinBorder(nightmare, origin)) {
            Spell.say(player, "nightmare.shadowslave.outside_border");
            return false;
        }

        // The player is woken first so that a teleport never happens mid-sleep.
        if (player.m_5803_()) {
            player.m_6145_(true, true);
        }
        // Non-zero id that marks this run's mobs.
        long runId = player.m_217043_().m_188505_();
        // Zero is kept free as the "no run" value, so a roll of 0 is bumped to 1.
        if (runId == 0L) runId = 1L;
        final long run = runId;
        // The inventory is written into the stash before clear() runs below; reversing the two
        // would lose the items.
        ListTag stash = player.m_150109_().m_36026_(new ListTag());
        SoulDataHelper.modify(player, soul -> {
            NightmareState n = soul.getNightmare();
            n.active = true;
            n.stage = 0;
            n.runId = run;
            n.returnDim = player.m_9236_().m_46472_().m_135782_();
            n.returnX = player.m_20185_();
            n.returnY = player.m_20186_();
            n.returnZ = player.m_20189_();
            n.returnYaw = player.m_146908_();
            n.stash = stash;
            // Reserve an aspect for the run, rolling one if none is pending.
            if (soul.getPendingAspect() == null) {
                soul.setPendingAspect(Aspects.roll(player.m_217043_(), soul));
            }
        });
        player.m_150109_().m_6211_();
        resetBody(player);
        dressInRags(player);

        // Build the arena and step onto the start ledge.
        NightmareArena.build(nightmare, origin);
        player.m_8999_(nightmare, spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, -90.0f, 0.0f);
        SoulDataHelper.refresh(player);
        // Leg A's mobs carry this run id, which lets cleanup() and belongsTo() tell them apart
        // from other runs' mobs.
        spawnLegMobs(nightmare, origin, player, run, 0);

        player.m_6330_(SoundEvents.f_215750_, SoundSource.PLAYERS, 0.8f, 0.6f);
        title(player, "nightmare.shadowslave.title", "nightmare.shadowslave.subtitle");
        Spell.say(player, "nightmare.shadowslave.start.1");
        Spell.say(player, "nightmare.shadowslave.start.2");
        return true;
    }

    // ------------------------------------------------------- checkpoints (per-tick) ----------------------------------------------------------------------------------------------------------

    /**
     * The per-tick checkpoint/boss machine, watching stages 0-3 of an active state. Each crossed
     * checkpoint heals the player and spawns the next leg's mobs; stage 3 tracks the boss.
     */
    static void tick(ServerPlayer player, SoulData data) {
        NightmareState state = data.getNightmare();
        ServerLevel level = player.m_284548_();
        BlockPos origin = NightmareArena.originFor(player.f_8924_, player.m_20148_());

        // Falling below the arena fails the run.
        if (player.m_20186_() < 75.0) {
            Spell.say(player, "nightmare.shadowslave.fail.fall");
            NightmareEvents.queue(player, NightmareEvents.Action.FAIL, 0);
            return;
        }

        BlockPos at = player.m_20183_();
        // Each stage checks only its next ledge, so checkpoints must be reached in order and none
        // can be skipped or repeated. Any stage outside 0-3 does nothing.
        switch (state.stage) {
            case 0 -> { if (NightmareArena.inLedge1(origin, at))
                advance(player, level, origin, state, 1, "nightmare.shadowslave.checkpoint.1"); }
            case 1 -> { if (NightmareArena.inLedge2(origin, at))
                advance(player, level, origin, state, 2, "nightmare.shadowslave.checkpoint.2"); }
            case 2 -> { if (NightmareArena.nearSummit(origin, at))
                advance(player, level, origin, state, 3, "nightmare.shadowslave.checkpoint.summit"); }
            case 3 -> tickBoss(player, level, origin, state.runId);
            default -> {}
        }
    }

    /**
     * The stage is moved forward before any mobs spawn, so the next tick can never trigger the
     * same checkpoint twice.
     */
    private static void advance(ServerPlayer player, ServerLevel level, BlockPos origin, NightmareState state,
            int stage, String messageKey) {
        final long run = state.runId;
        SoulDataHelper.modify(player, soul -> soul.getNightmare().stage = stage);
        Spell.say(player, messageKey);
        // The summit restores full health and adds a longer buff before the boss. Ledges restore
        // half of max health, for example 10 of 20.
        if (stage == 3) {
            player.m_5634_(player.m_21233_());
            player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 1200, 2));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 0));
            spawnBoss(player, level, origin, run);
        } else {
            player.m_5634_(player.m_21233_() / 2.0f);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 1));
            spawnLegMobs(level, origin, player, run, stage);
        }
    }

    private static void spawnLegMobs(ServerLevel level, BlockPos origin, ServerPlayer player, long run, int stage) {
        switch (stage) {
            case 0 -> {
                NightmareMobs.spawnHound(level, player, run, NightmareArena.LEG_A.standingSpot(origin, 12, 0));
                NightmareMobs.spawnHound(level, player, run, NightmareArena.LEG_A.standingSpot(origin, 24, 1));
            }
            case 1 -> {
                NightmareMobs.spawnFrozenDead(level, player, run, NightmareArena.LEG_B.standingSpot(origin, 14, 1));
                NightmareMobs.spawnHound(level, player, run, NightmareArena.LEG_B.standingSpot(origin, 26, 0));
            }
            case 2 -> {
                NightmareMobs.spawnHound(level, player, run, NightmareArena.LEG_C.standingSpot(origin, 10, 0));
                NightmareMobs.spawnFrozenDead(level, player, run, NightmareArena.LEG_C.standingSpot(origin, 20, 1));
                NightmareMobs.spawnHound(level, player, run, NightmareArena.LEG_C.standingSpot(origin, 30, -1));
            }
            default -> {}
        }
    }

    /**
     * If the spawn fails, nothing is tracked; tickBoss then counts the boss as missing and tries
     * again after BOSS_MISSING_LIMIT ticks.
     */
    private static void spawnBoss(ServerPlayer player, ServerLevel level, BlockPos origin, long run) {
        LivingEntity boss = NightmareMobs.spawnHornedBeast(level, player, run, NightmareArena.bossSpawn(origin));
        if (boss == null) {
            return;
        }
        BOSSES.put(player.m_20148_(), boss.m_20148_());
        BOSS_MISSING.remove(player.m_20148_());
        // The first bossBar call creates the bar and adds this player to it.
        bossBar(player).m_142711_(1.0f);
        player.m_6330_(SoundEvents.f_12363_, SoundSource.HOSTILE, 1.2f, 0.7f);
    }

    private static void tickBoss(ServerPlayer player, ServerLevel level, BlockPos origin, long run) {
        UUID id = player.m_20148_();
        LivingEntity boss = null;
        UUID bossId = BOSSES.get(id);
        // A tracked UUID is trusted only while the entity is still alive. Otherwise the level is
        // scanned for a tagged boss of this run, which also covers a restart.
        if (bossId != null && level.m_8791_(bossId) instanceof LivingEntity living && living.m_6084_()) {
            boss = living;
        } else {
            boss = findBoss(level, player, run);
            if (boss != null) {
                BOSSES.put(id, boss.m_20148_());
            }
        }

        if (boss != null) {
            BOSS_MISSING.remove(id);
            // Health over max health gives the bar fraction, for example 30 of 120 is 0.25; the
            // value is clamped so it never drops below 0.
            bossBar(player).m_142711_(Math.max(0.0f, boss.m_21223_() / boss.m_21233_()));
            return;
        }

        // Respawn the boss once it has been missing for BOSS_MISSING_LIMIT ticks.
        int missing = BOSS_MISSING.merge(id, 1, Integer::sum);
        // On peaceful the boss could not stay, so the counter keeps rising and no boss is spawned.
        if (missing >= BOSS_MISSING_LIMIT && level.m_46791_() != Difficulty.PEACEFUL) {
            spawnBoss(player, level, origin, run);
        }
    }

    @Nullable
    private static LivingEntity findBoss(ServerLevel level, ServerPlayer player, long run) {
        // Only living mobs with the boss tag that belong to this player and run are matched. If
        // several match, the first one is taken.
        List<? extends Mob> found = level.m_143280_(EntityTypeTest.m_156916_(Mob.class),
                m -> m.m_6084_() && m.m_19880_().contains("shadowslave.nightmare_boss")
                        && NightmareMobs.belongsTo(m, player, run));
        return found.isEmpty() ? null : found.get(0);
    }

    private static ServerBossEvent bossBar(ServerPlayer player) {
        return BOSS_BARS.computeIfAbsent(player.m_20148_(), id -> {
            ServerBossEvent bar = new ServerBossEvent(Component.m_237115_("entity.shadowslave.horned_beast"),
                    BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
            bar.m_6543_(player);
            return bar;
        });
    }

    // ------------------------------------------------------------ win / fail / abandon ----------------------------------------------------------------------------------------------------------------

    /**
     * Survival: Sleeper rank, the reserved (or a freshly rolled) aspect, the {@code first_nightmare}
     * guide entry and a memory; the player leaves through the dream realm or returns home.
     */
    public static boolean win(ServerPlayer player) {
        SoulData data = SoulDataHelper.get(player).orElse(null);
        if (data == null || !data.getNightmare().active) {
            return false;
        }
        // The reserved aspect is used if there is one; otherwise one is rolled, so a win always
        // grants some aspect.
        ResourceLocation aspect = data.getPendingAspect() != null ? data.getPendingAspect()
                : Aspects.roll(player.m_217043_(), data);
        // The exit is captured before clearRun erases the return data and the stash.
        Exit exit = Exit.capture(data.getNightmare());

        // Cleanup uses the captured run id, because the state is cleared just after.
        cleanup(player, exit.runId);
        Guide.grant(player, "first_nightmare");
        SoulDataHelper.modify(player, soul -> {
            soul.setRank(Rank.SLEEPER);
            soul.setAspect(aspect);
            soul.setPendingAspect(null);
            soul.setFragments(0);
            soul.getNightmare().clearRun();
        });
        // If the dream realm takes the player it also receives the stash, so returnHome runs only
        // when the dream realm refuses.
        if (!DreamRealm.enterAfterNightmare(player, exit.dim, exit.x, exit.y, exit.z, exit.yaw, exit.stash)) {
            returnHome(player, exit, true); // the dream realm did not take the player: home instead
        }
        Abilities.refill(player);
        Memories.grant(player, Memories.HORN_OF_THE_PASS, true);

        player.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 1.0f, 1.0f);
        title(player, "nightmare.shadowslave.win.title", "nightmare.shadowslave.win.subtitle");
        Spell.say(player, "nightmare.shadowslave.win.1");
        Spell.say(player, "nightmare.shadowslave.win.2", Component.m_237115_(Aspects.translationKey(aspect)));
        Spell.say(player, "nightmare.shadowslave.win.3");
        return true;
    }

    /**
     * Failure: the stash is restored and the player sent home, a fresh aspect is reserved, the
     * failure counter grows and a hunt is spawned; enough failures may lead to abandonment.
     */
    public static boolean fail(ServerPlayer player) {
        SoulData data = SoulDataHelper.get(player).orElse(null);
        if (data == null || !data.getNightmare().active) {
            return false;
        }
        Exit exit = Exit.capture(data.getNightmare());
        // The reroll is read from data before the modify below, which stores it as the next
        // reserved aspect.
        ResourceLocation rerolled = Aspects.roll(player.m_217043_(), data);

        cleanup(player, exit.runId);
        SoulDataHelper.modify(player, soul -> {
            soul.setPendingAspect(rerolled);
            soul.getNightmare().failures++;
            soul.getNightmare().clearRun();
        });
        returnHome(player, exit, true);
        // The counter is read back after the increment. The default of 1 is used only if the data
        // has vanished.
        int failures = SoulDataHelper.get(player).map(s -> s.getNightmare().failures).orElse(1);
        FailureHunt.spawn(player, failures);

        player.m_6330_(SoundEvents.f_11880_, SoundSource.PLAYERS, 0.8f, 0.8f);
        Spell.say(player, "nightmare.shadowslave.fail.1");
        Spell.say(player, "nightmare.shadowslave.fail.2");
        // From the seventh failure on, the retry hint is replaced by a chance to be abandoned.
        if (failures >= 7) {
            FailureHunt.maybeAbandon(player, failures);
        } else {
            Spell.say(player, FirstGate.gatewayEntry() ? "nightmare.shadowslave.fail.3.gateway" : "nightmare.shadowslave.fail.3");
        }
        FirstGate.onFailed(player);
        return true;
    }

    /**
     * Leaves the run without a result: the run is cleared, the stash restored and, if asked, the
     * player is moved back to where they entered.
     */
    public static boolean abandon(ServerPlayer player, boolean teleportHome) {
        SoulData data = SoulDataHelper.get(player).orElse(null);
        if (data == null || !data.getNightmare().active) {
            return false;
        }
        Exit exit = Exit.capture(data.getNightmare());
        cleanup(player, exit.runId);
        SoulDataHelper.modify(player, soul -> soul.getNightmare().clearRun());
        returnHome(player, exit, teleportHome);
        Spell.say(player, FirstGate.gatewayEntry() ? "nightmare.shadowslave.abandon.gateway" : "nightmare.shadowslave.abandon");
        return true;
    }

    // ----------------------------------------------------------- log-out / internals ---------------------------------------------------------------------------------------------------------------

    /** Removes the player's boss bar and boss tracking. */
    static void onLogout(ServerPlayer player) {
        // Removing all players from the bar hides it on the client; dropping the map entry alone
        // would leave it on screen.
        ServerBossEvent bar = BOSS_BARS.remove(player.m_20148_());
        if (bar != null) {
            bar.m_7706_();
        }
        BOSSES.remove(player.m_20148_());
        BOSS_MISSING.remove(player.m_20148_());
    }

    /** Where — and with what — the player goes back when the nightmare is left, wherever that path. */
    private record Exit(long runId, @Nullable ResourceLocation dim, double x, double y, double z, float yaw,
            ListTag stash) {
        /**
         * The stash is copied, so the Exit still holds the items after clearRun changes the state.
         */
        static Exit capture(NightmareState st) {
            return new Exit(st.runId, st.returnDim, st.returnX, st.returnY, st.returnZ, st.returnYaw,
                    st.stash.m_6426_());
        }

        @Nullable
        public ResourceLocation dim() {
            return dim;
        }
    }

    /**
     * onLogout also serves as the run teardown, removing the boss bar and tracking.
     */
    private static void cleanup(ServerPlayer player, long run) {
        onLogout(player); // boss bar and tracking
        ServerLevel nightmare = player.f_8924_.m_129880_(ModDimensions.NIGHTMARE);
        if (nightmare == null) {
            return;
        }
        // Mobs are discarded only if they carry the mob tag and belong to this player and run, so
        // another player's run is left alone.
        for (Mob mob : nightmare.m_143280_(EntityTypeTest.m_156916_(Mob.class),
                m -> m.m_19880_().contains("shadowslave.nightmare_mob")
                        && NightmareMobs.belongsTo(m, player, run))) {
            mob.m_146870_();
        }
    }

    /**
     * Restores the parked stash and (optionally) moves the player to where they entered. A missing
     * or still-nightmare return dimension falls back to the overworld spawn.
     */
    private static void returnHome(ServerPlayer player, Exit exit, boolean teleport) {
        // The inventory is cleared before the stash is loaded, so the items handed out in the
        // nightmare are not kept.
        player.m_150109_().m_6211_();
        player.m_150109_().m_36035_(exit.stash);
        resetBody(player);
        // With teleport false, only the items and body are restored and the player stays where
        // they are.
        if (!teleport) {
            return;
        }
        ServerLevel home = null;
        if (exit.dim != null) {
            home = player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, exit.dim));
        }
        // A return dimension that no longer resolves, or that is the nightmare itself, is replaced
        // by the overworld spawn, centred on the block.
        if (home == null || home.m_46472_() == ModDimensions.NIGHTMARE) {
            home = player.f_8924_.m_129783_();
            BlockPos spawn = home.m_220360_();
            player.m_8999_(home, spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0.0f, 0.0f);
        } else {
            player.m_8999_(home, exit.x, exit.y, exit.z, exit.yaw, 0.0f);
        }
        SoulDataHelper.refresh(player);
    }

    /**
     * Clears effects and fire, resets fall distance and air, fills health, sets food to 20 and
     * saturation to 5.
     */
    private static void resetBody(ServerPlayer player) {
        player.m_21219_();
        player.m_20095_();
        player.m_183634_();
        player.m_20301_(player.m_6062_());
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(20);
        player.m_36324_().m_38717_(5.0f);
    }

    private static void dressInRags(ServerPlayer player) {
        ItemStack chest = NightmareArena.named(new ItemStack(Items.f_42408_),
                "item.shadowslave.nightmare.ragged_tunic");
        ItemStack legs = NightmareArena.named(new ItemStack(Items.f_42462_),
                "item.shadowslave.nightmare.ragged_leggings");
        // The dye is guarded by an instanceof check, so it is skipped if these items are not
        // dyeable leather.
        if (chest.m_41720_() instanceof DyeableLeatherItem d) {
            d.m_41115_(chest, RAG_COLOR);
        }
        if (legs.m_41720_() instanceof DyeableLeatherItem d) {
            d.m_41115_(legs, RAG_COLOR);
        }
        player.m_8061_(EquipmentSlot.CHEST, chest);
        player.m_8061_(EquipmentSlot.LEGS, legs);
    }

    /** A collision-free spot three blocks from the player, or the player's own position. */
    private static Vec3 freeSpotNear(ServerPlayer player) {
        Level level = player.m_9236_();
        // Up to 8 random points on a circle of radius 3 are tried. Only collision is checked, not
        // ground beneath; if all fail, the player's own spot is returned.
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2;
            Vec3 p = player.m_20182_().m_82520_(Math.cos(angle) * 3, 0, Math.sin(angle) * 3);
            if (level.m_45772_(EntityType.f_20499_
                    .m_20585_(p.f_82479_, p.f_82480_, p.f_82481_))) {
                return p;
            }
        }
        return player.m_20182_();
    }

    private static void title(ServerPlayer player, String titleKey, String subtitleKey) {
        // Fade in 20, stay 70, fade out 20 ticks. The timing is sent before the texts so that it
        // applies to this title.
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(20, 70, 20));
        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237115_(subtitleKey).m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC)));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_(titleKey).m_130940_(ChatFormatting.DARK_PURPLE)));
    }
}
