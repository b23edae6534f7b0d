/*
 * Runs a one-player mob trial around a shrine block, with at most one trial per player. begin()
 * creates a Trial, stores it in ACTIVE and spawns the first wave. onServerTick then polls every
 * trial. It fails the trial when the player leaves, and spawns the next wave or reports the win
 * once no owner-tagged mobs remain. A failure puts the player on a cooldown in WAIT_UNTIL, which
 * begin() checks. abandon() drops both the trial and the cooldown.
 */
package com.talnolix.sacred;

import com.talnolix.TalnoLix;
import com.talnolix.config.SoulConfig;
import com.talnolix.dream.DreamRegistry;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** The lesser trial: waves of mobs around a shrine, fought by one player. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SacredTrial {

    /** An active (started, unfinished) trial. Everything here is runtime-only. */
    static final class Trial {
        /**
         * Key of this trial in ACTIVE, and the value written under OWNER on every mob it spawns,
         * so mobs() can tell two players' trials apart.
         */
        final UUID player;
        final BlockPos shrine;
        /**
         * Mobs are spawned and searched in this level, the cooldown is timed from its server, and
         * the player fails the trial if they stand in another level.
         */
        final ServerLevel level;
        /**
         * Zero-based: waves 0 to 2 are plain mobs and wave 3 is the boss wave; players see wave +
         * 1.
         */
        int wave;
        /**
         * Set by spawnWave; onServerTick does not advance until more than 40 ticks past this
         * value.
         */
        int started, waveAt;

        Trial(UUID player, BlockPos shrine, ServerLevel level) {
            this.player = player;
            this.shrine = shrine;
            this.level = level;
        }
    }

    // runtime-only, not persisted: cleared when the server stops
    private static final Map<UUID, Trial> ACTIVE = new HashMap<>();
    /**
     * Written only by fail() and removed by abandon(), so a won trial sets no cooldown.
     */
    private static final Map<UUID, Integer> WAIT_UNTIL = new HashMap<>(); // absolute server tick

    static final int LEASH = 48;     // step further from the shrine and the trial fails
    /**
     * Wave indices run 0 to WAVES - 1, so there are three sized waves and then one boss wave at
     * index 3.
     */
    static final int WAVES = 4;

    /**
     * Indexed by wave number; any wave at or past its length gets the fixed boss list instead.
     */
    private static final int[] WAVE_SIZE = {6, 8, 10};

    // owner-tagged mobs: only the mobs spawned for this player's trial count
    public static final String TAG = "shadowslave.sacred_trial";
    /**
     * Mobs need both TAG and this stored UUID to count, so a tagged mob from another player's
     * trial is ignored.
     */
    private static final String OWNER = "shadowslave_sacred_trial_owner";

    private SacredTrial() {
    }

    public static boolean running(ServerPlayer sp) {
        return ACTIVE.containsKey(sp.m_20148_());
    }

    /** Alive mobs of the trial against {@code sp}, or -1 if none is running. */
    public static int mobsLeft(ServerPlayer sp) {
        // Each call scans the world around the shrine through mobs(), so the count is live rather
        // than cached.
        Trial t = ACTIVE.get(sp.m_20148_());
        return t == null ? -1 : mobs(t).size();
    }

    public static int wave(ServerPlayer sp) {
        Trial t = ACTIVE.get(sp.m_20148_());
        // Returns the zero-based index, so the first wave reads 0.
        return t == null ? -1 : t.wave;
    }

    /** Starts a trial at {@code shrine}, unless one is running or the cooldown has not passed. */
    static boolean begin(ServerPlayer sp, BlockPos shrine) {
        if (ACTIVE.containsKey(sp.m_20148_())) {
            Spell.whisper(sp, "sacred.shadowslave.trial.running");
            return false;
        }
        Integer until = WAIT_UNTIL.get(sp.m_20148_());
        int now = sp.f_8924_.m_129921_();
        if (until != null && now < until) {
            // The wait is shown in whole minutes, rounded up: 1300 ticks left gives 1300 / 1200 +
            // 1 = 2.
            Spell.whisper(sp, "sacred.shadowslave.trial.wait", (until - now) / 1200 + 1);
            return false;
        }
        // The trial is bound to the level the player stands in when it starts.
        Trial t = new Trial(sp.m_20148_(), shrine, sp.m_284548_());
        t.started = now;
        ACTIVE.put(sp.m_20148_(), t);
        Spell.say(sp, "sacred.shadowslave.trial.begin");
        t.level.m_5594_(null, shrine, SoundEvents.f_12563_, SoundSource.HOSTILE, 1.5F, 0.6F);
        // The first wave spawns at once and sets waveAt, which starts the 40-tick grace.
        spawnWave(t, sp);
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is used, and the handler returns early when no trial is running.
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        // Trials are polled once every 10 ticks, on the tick whose count ends in 3.
        if (event.getServer().m_129921_() % 10 != 3) return;
        MinecraftServer server = event.getServer();
        // The loop works on a copy because fail() and the win branch remove entries from ACTIVE
        // while it runs.
        for (Trial t : new ArrayList<>(ACTIVE.values())) {
            ServerPlayer sp = server.m_6846_().m_11259_(t.player);
            // a dead, offline, moved-along, or walked-off player is not holding the trial
            if (sp == null || !sp.m_6084_() || sp.m_9236_() != t.level
                    || !sp.m_20183_().m_123314_(t.shrine, LEASH)) {
                fail(t, sp);
                continue;
            }
            // A wave ends only when it is over 40 ticks old and mobs() finds none of its mobs
            // left.
            if (server.m_129921_() - t.waveAt > 40 && mobs(t).isEmpty()) {
                t.wave++;
                if (t.wave >= WAVES) {
                    // The trial is removed before trialWon runs, and no cooldown is written for a
                    // win.
                    ACTIVE.remove(t.player);
                    SacredRoad.trialWon(sp, t.shrine);
                } else {
                    Spell.whisper(sp, "sacred.shadowslave.trial.wave", t.wave + 1, WAVES);
                    spawnWave(t, sp);
                }
            }
        }
    }

    private static void spawnWave(Trial t, ServerPlayer sp) {
        t.waveAt = sp.f_8924_.m_129921_();
        List<EntityType<? extends Mob>> kinds = new ArrayList<>();
        if (t.wave < WAVE_SIZE.length) {
            // plain Ill Dream mobs for the early waves, bosses for the last
            List<EntityType<? extends Mob>> pool = List.of(
                    DreamRegistry.MARROW_CRAWLER.get(), DreamRegistry.ROT_ACOLYTE.get(),
                    DreamRegistry.HOLLOW_DELVER.get(), DreamRegistry.CAVE_MAWLING.get(),
                    DreamRegistry.CRIMSON_CROW.get(), DreamRegistry.FOG_STALKER.get());
            // Kinds cycle through the pool of six: wave 1 has 8 mobs, so the first two kinds
            // appear twice.
            for (int i = 0; i < WAVE_SIZE[t.wave]; i++) kinds.add(pool.get(i % pool.size()));
        } else {
            kinds.add(DreamRegistry.BONE_SENTINEL.get());
            kinds.add(DreamRegistry.HOLLOW_KING.get());
            kinds.add(DreamRegistry.CROW_MOTHER.get());
        }
        double share = SoulConfig.SACRED_TRIAL_BOSS_HEALTH.get();
        for (int i = 0; i < kinds.size(); i++) {
            Mob mob = kinds.get(i).m_20615_(t.level);
            // A failed spawn is skipped, but the angle still divides by kinds.size(), so the ring
            // keeps a gap.
            if (mob == null) continue;
            // Mobs are spaced evenly on a circle of radius 11: for the three bosses, i = 1 gives
            // cos·11 = -5.5 → -5 and sin·11 ≈ 9.53 → 10.
            double a = Math.PI * 2 * i / kinds.size();
            int x = t.shrine.m_123341_() + (int) Math.round(Math.cos(a) * 11);
            int z = t.shrine.m_123343_() + (int) Math.round(Math.sin(a) * 11);
            // The height comes from the heightmap at the ring point, so mobs land on the surface.
            int y = t.level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            mob.m_7678_(x + 0.5, y, z + 0.5, t.level.f_46441_.m_188501_() * 360f, 0);
            mob.m_21530_();
            mob.m_6710_(sp);
            mob.m_20049_(TAG);
            mob.getPersistentData().m_128362_(OWNER, t.player);
            // Only the boss wave is scaled: each mob gets its m_21233_() value times the
            // configured share.
            if (t.wave >= WAVE_SIZE.length) mob.m_21153_((float) (mob.m_21233_() * share));
            t.level.m_7967_(mob);
        }
    }

    private static List<Mob> mobs(Trial t) {
        // Mobs are searched in a box 96 blocks around the shrine; mobs that wander beyond it stop
        // counting toward the wave.
        return t.level.m_6443_(Mob.class, new AABB(t.shrine).m_82400_(96), mob ->
                mob.m_6084_() && mob.m_19880_().contains(TAG)
                        && mob.getPersistentData().m_128403_(OWNER)
                        && t.player.equals(mob.getPersistentData().m_128342_(OWNER)));
    }

    private static void fail(Trial t, @Nullable ServerPlayer sp) {
        ACTIVE.remove(t.player);
        clear(t);
        // The cooldown is the configured minutes times 1200, added to the level's current tick
        // count.
        WAIT_UNTIL.put(t.player,
                t.level.m_7654_().m_129921_() + SoulConfig.SACRED_TRIAL_WAIT_MINUTES.get() * 1200);
        if (sp != null) Spell.say(sp, "sacred.shadowslave.trial.failed");
        // The log shows the wave one-based, matching what the player saw.
        TalnoLix.LOGGER.info("Sacred trial of {} failed at wave {}", t.player, t.wave + 1);
    }

    private static void clear(Trial t) {
        for (Mob m : mobs(t)) m.m_146870_();
    }

    /** Drops the player's running trial and cooldown. */
    static void abandon(ServerPlayer sp) {
        // Unlike fail(), this sets no cooldown and also removes any cooldown already recorded.
        Trial t = ACTIVE.remove(sp.m_20148_());
        if (t != null) clear(t);
        WAIT_UNTIL.remove(sp.m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Both maps keep only runtime state, so a later server start begins with no trials and no
        // cooldowns.
        ACTIVE.clear();
        WAIT_UNTIL.clear();
    }
}
