/*
 * Runs nightly monster waves against overworld players from a Forge server-tick handler that works
 * every 20th tick. Once per day at dusk it rolls a chance and starts a wave for each eligible
 * player of high enough rank; trial starts one on demand with a fixed deadline. Waves live only in
 * the static WAVES map keyed by player id, and each check prunes dead mobs, then ends the wave
 * when the player is gone, every mob is dead (reward), or dawn or the deadline arrives. Three
 * failures stop the handler until the server stops, when all state is reset.
 */
package com.talnolix.rift.dream.realm;

import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.RiftRegistry;
import com.talnolix.rift.entity.FrontMonster;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulDataHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;

/**
 * The night siege.
 *
 * On some nights, overworld players of high enough rank are attacked by a wave of monsters
 * that lasts until all of them are killed or dawn comes. Clearing a wave gives a reward.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class NightSiege {
    private NightSiege() {
    }

    /**
     * Tag added to every spawned wave monster.
     */
    private static final String TAG = "ssriftbound_siege";

    private static final class Wave {
        /**
         * Ids of the wave's monsters still alive as of the last check; total keeps the starting
         * count for the bar.
         */
        final Set<UUID> mobs = new HashSet<>();
        final ServerBossEvent bar;
        int total;
        /**
         * Zero for dusk waves, which end at dawn instead; trial sets a game-time deadline.
         */
        long deadline;

        Wave(ServerBossEvent bar) {
            this.bar = bar;
        }
    }

    private static final Map<UUID, Wave> WAVES = new HashMap<>();
    private static long rolledDay = -1;
    /**
     * Failures since server start; at three the handler stops working until stopped resets it.
     */
    private static int faults = 0;

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Acts only at the END phase and only when m_129921_ is a multiple of 20.
        if (e.phase != TickEvent.Phase.END || faults >= 3 || e.getServer().m_129921_() % 20 != 0) {
            return;
        }
        try {
            run(e.getServer());
        } catch (Throwable t) {
            faults++;
            LogManager.getLogger("ssriftbound")
                    .error("Vesper Siege tick failed ({}/3)", faults, t);
            // On failure waves are dropped and their bars closed, but the monsters they spawned
            // stay in the world.
            clear();
        }
    }

    private static void run(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        // Turning the siege off ends running waves without any messages or reward.
        if (!RiftConfig.SIEGE_ENABLED.get()) {
            if (!WAVES.isEmpty()) {
                clear();
            }
            return;
        }

        // Day and time of day come from m_46468_, while deadlines use m_46467_, a separate clock.
        long gameTime = overworld.m_46468_();
        long day = gameTime / 24000L;
        long time = gameTime % 24000L;

        // The siege is rolled once per day, at dusk.
        if (time >= 13000L && time < 13200L && rolledDay != day) {
            rolledDay = day;
            // A value of 25 passes for draws 0 to 24, i.e. 25 out of 100.
            if (overworld.f_46441_.m_188503_(100) < RiftConfig.SIEGE_CHANCE_PERCENT.get()) {
                Rank need = Rank.byId(RiftConfig.SIEGE_RANK.get());
                // An unknown or NONE rank id in the config falls back to ASCENDED.
                if (need == null || need == Rank.NONE) {
                    need = Rank.ASCENDED;
                }
                for (ServerPlayer p : server.m_6846_().m_11314_()) {
                    // Players outside the overworld, those matching m_5833_ or m_7500_, and those
                    // already in a wave are skipped.
                    if (p.m_9236_().m_46472_() != Level.f_46428_ || p.m_5833_() || p.m_7500_()
                            || WAVES.containsKey(p.m_20148_())) {
                        continue;
                    }
                    Rank r = SoulDataHelper.get(p).map(c -> c.getRank()).orElse(Rank.NONE);
                    if (r.atLeast(need)) {
                        // The rank difference sets the wave size; e.g. two ranks over gives 10
                        // monsters.
                        start(overworld, p, r.ordinal() - need.ordinal());
                    }
                }
            }
        }

        // Dawn means time of day in 101 to 11999, so the dusk roll window is never counted as
        // dawn.
        boolean dawn = time < 12000L && time > 100L && gameTime > 0L;
        Iterator<Map.Entry<UUID, Wave>> it = WAVES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Wave> entry = it.next();
            ServerPlayer trial = server.m_6846_().m_11259_(entry.getKey());
            Wave w = entry.getValue();
            // Monsters that are missing or not alive drop out, so an emptied set means every one
            // was killed.
            w.mobs.removeIf(id -> {
                Entity m = overworld.m_8791_(id);
                return m == null || !m.m_6084_();
            });
            // Order matters: a player who left ends the wave before a kill check can reward them.
            if (trial == null) {
                finish(overworld, w, null, false);
                it.remove();
            } else if (w.mobs.isEmpty()) {
                finish(overworld, w, trial, true);
                it.remove();
            } else if (w.deadline > 0L ? overworld.m_46467_() > w.deadline : dawn) {
                finish(overworld, w, trial, false);
                it.remove();
            } else {
                // Bar shows the fraction left, e.g. 4 of 10 gives 0.4.
                w.bar.m_142711_(Math.max(0f, Math.min(1f, w.mobs.size() / (float) w.total)));
            }
        }
    }

    /**
     * Starts a wave right away for a player in the overworld. The wave ends after a fixed time
     * instead of at dawn. Returns false if no wave was started.
     */
    public static boolean trial(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (level.m_46472_() != Level.f_46428_) {
            return false;
        }
        if (WAVES.containsKey(player.m_20148_())) {
            return false;
        }
        Rank r = SoulDataHelper.get(player).map(c -> c.getRank()).orElse(Rank.NONE);
        // Players below ASCENDED still get the base six monsters, since the difference is clamped
        // at 0.
        start(level, player, Math.max(0, r.ordinal() - Rank.ASCENDED.ordinal()));
        Wave w = WAVES.get(player.m_20148_());
        // start leaves no entry in WAVES when it spawned nothing.
        if (w == null) {
            return false; // no monster could be placed, so there is no wave
        }
        w.deadline = level.m_46467_() + 6000L; // five minutes
        return true;
    }

    private static void start(ServerLevel level, ServerPlayer player, int ranksOver) {
        // Six monsters plus two per rank over, capped at 14: 0 over gives 6, 3 over gives 12, 4 or
        // more gives 14.
        int count = Math.min(14, 6 + 2 * Math.max(0, ranksOver));
        ServerBossEvent bar = new ServerBossEvent(Component.m_237115_("ssriftbound.siege.bar"),
                BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_6);
        bar.m_6543_(player);
        Wave w = new Wave(bar);
        for (int i = 0; i < count; i++) {
            double ang = level.f_46441_.m_188500_() * Math.PI * 2;
            // Each monster is placed 20 to 32 blocks from the player at a random angle, truncated
            // to a whole block.
            double dist = 20 + level.f_46441_.m_188500_() * 12;
            int bx = (int) (player.m_20185_() + Math.cos(ang) * dist);
            int bz = (int) (player.m_20189_() + Math.sin(ang) * dist);
            // Spots failing m_46805_ are skipped, so the wave can come out smaller than count.
            if (!level.m_46805_(new BlockPos(bx, 64, bz))) {
                continue;
            }
            int by = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
            if (!level.m_6425_(new BlockPos(bx, by - 1, bz)).m_76178_()) {
                continue; // they answer from land, never out of the sea
            }
            // By index, 0 to 2 are BONE_KNIGHT, 3 VESPER_ACOLYTE and 4 GARGOYLE; skipped spots
            // still use up their index, so the mix can shift.
            int kind = i % 5;
            Supplier<? extends EntityType<? extends FrontMonster>> type;
            if (kind < 3) {
                type = RiftRegistry.BONE_KNIGHT;
            } else if (kind == 3) {
                type = RiftRegistry.VESPER_ACOLYTE;
            } else {
                type = RiftRegistry.GARGOYLE;
            }
            FrontMonster m = type.get().m_20615_(level);
            if (m == null) {
                continue;
            }
            m.m_7678_(bx + 0.5, by, bz + 0.5, level.f_46441_.m_188501_() * 360f, 0f);
            m.m_20049_(TAG);
            m.m_21530_();
            m.m_6518_(level, level.m_6436_(m.m_20183_()), MobSpawnType.EVENT, null, null);
            m.m_6710_(player);
            level.m_7967_(m);
            level.m_8767_(ParticleTypes.f_123746_, bx + 0.5, by + 1.0, bz + 0.5, 12, 0.3, 0.8, 0.3, 0.02);
            w.mobs.add(m.m_20148_());
        }
        // The floor of 1 keeps the bar division from ever dividing by zero.
        w.total = Math.max(1, w.mobs.size());
        // With no monster placed, the bar already shown to the player is closed and nothing is
        // recorded or announced.
        if (w.mobs.isEmpty()) {
            bar.m_7706_();
            return;
        }
        WAVES.put(player.m_20148_(), w);
        player.m_213846_(Component.m_237115_("ssriftbound.siege.start").m_130940_(ChatFormatting.DARK_RED));
        player.m_6330_(SoundEvents.f_12363_, SoundSource.AMBIENT, 1f, 0.6f);
    }

    private static void finish(ServerLevel level, Wave w, ServerPlayer player, boolean cleared) {
        // Monsters still alive are removed with particles whether the wave was won, lost or
        // abandoned.
        w.bar.m_7706_();
        for (UUID id : w.mobs) {
            Entity m = level.m_8791_(id);
            if (m != null) {
                level.m_8767_(ParticleTypes.f_123746_, m.m_20185_(), m.m_20186_() + 1.0, m.m_20189_(),
                        15, 0.3, 0.8, 0.3, 0.03);
                m.m_146870_();
            }
        }
        // A null player means they went offline, so nothing is given or sent.
        if (player == null) {
            return;
        }
        if (cleared) {
            Item shard = BuiltInRegistries.f_257033_.m_7745_(
                    new ResourceLocation("shadowslave", "awakened_soul_shard"));
            // If the shard item lookup fails, the win message still goes out without the reward.
            if (shard != null) {
                player.m_150109_().m_150079_(new ItemStack(shard, 2));
            }
            player.m_213846_(Component.m_237115_("ssriftbound.siege.won").m_130940_(ChatFormatting.GREEN));
            player.m_6330_(SoundEvents.f_12496_, SoundSource.AMBIENT, 1f, 1f);
        } else {
            player.m_213846_(Component.m_237115_("ssriftbound.siege.dawn").m_130940_(ChatFormatting.GRAY));
        }
    }

    /**
     * Closes every bar and forgets all waves, but leaves their monsters in the world.
     */
    private static void clear() {
        for (Wave w : WAVES.values()) {
            w.bar.m_7706_();
        }
        WAVES.clear();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // Static state outlives the server, so it is reset here for the next server start in the
        // same process.
        clear();
        faults = 0;
        rolledDay = -1;
    }
}
