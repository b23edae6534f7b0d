package com.talnolix.rift.worldboss;

import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.entity.SeaMonster;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sea Giants: the Maelstrom Kraken and Chain Leviathan.
 *
 * <p>Natural spawns take turns: only one giant is tracked at a time, and after it dies the
 * other one's turn starts once a configurable cooldown has passed.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class SeaGiants {
    private SeaGiants() {}

    private static final long DAY = 24000L;
    /** After this long without a beat, the tracked giant no longer blocks a new spawn. */
    private static final long STALE = 12000L;

    public static final class Data extends SavedData {
        /** Game time before which no natural giant may spawn. */
        long nextAt = 0L;
        /** Last game time the live giant was seen. */
        long lastSeen;
        /** 0 = the Kraken's turn next, 1 = the Leviathan's. */
        int turn;
        /** The live giant, if any. */
        UUID alive;

        static Data get(MinecraftServer server) {
            return server.m_129783_().m_8895_().m_164861_(
                    Data::load, Data::new, "ssriftbound_sea_giants");
        }

        static Data load(CompoundTag t) {
            Data d = new Data();
            d.nextAt = t.m_128454_("next");
            d.lastSeen = t.m_128454_("seen");
            d.turn = t.m_128451_("turn");
            if (t.m_128403_("alive")) {
                d.alive = t.m_128342_("alive");
            }
            return d;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag t) {
            t.m_128356_("next", nextAt);
            t.m_128356_("seen", lastSeen);
            t.m_128405_("turn", turn);
            if (alive != null) {
                t.m_128362_("alive", alive);
            }
            return t;
        }
    }

    /**
     * True only for the Kraken and Leviathan types, so the death hook ignores every other living
     * entity.
     */
    private static boolean isGiant(Entity e) {
        return e.m_6095_() == com.talnolix.rift.RiftRegistry.MAELSTROM_KRAKEN.get()
                || e.m_6095_() == com.talnolix.rift.RiftRegistry.CHAIN_LEVIATHAN.get();
    }

    /**
     * Player-driven and summoned spawns are left out of the turn schedule: they skip the gates in
     * spawnRule and are never recorded by onSpawn.
     */
    private static boolean forced(MobSpawnType reason) {
        return reason == MobSpawnType.SPAWNER || reason == MobSpawnType.SPAWN_EGG
                || reason == MobSpawnType.COMMAND || reason == MobSpawnType.MOB_SUMMONED;
    }

    /** Spawn rule for both giants: the base sea monster rule, gated by the turn schedule. */
    public static boolean spawnRule(EntityType<? extends SeaMonster> type, ServerLevelAccessor level,
            MobSpawnType reason, BlockPos pos, RandomSource rnd) {
        if (forced(reason)) {
            return SeaMonster.spawnRule(type, level, reason, pos, rnd);
        }
        if (level.m_46791_() == Difficulty.PEACEFUL) {
            return false;
        }
        MinecraftServer server = level.m_7654_();
        if (server == null) {
            return false;
        }
        Data d = Data.get(server);
        long now = server.m_129783_().m_46467_();
        // Both gates are absolute game times. With a first-day setting of 3, nothing spawns
        // naturally before tick 72000.
        if (now < (long) RiftConfig.SEA_GIANT_FIRST_DAY.get() * DAY || now < d.nextAt) {
            return false;
        }
        // A recorded giant blocks spawning only while it has beaten within the last 12000 ticks.
        // An unloaded or lost giant stops blocking half a day after its last beat.
        if (d.alive != null && now - d.lastSeen < STALE) {
            return false;
        }
        boolean isKraken = type == com.talnolix.rift.RiftRegistry.MAELSTROM_KRAKEN.get();
        // turn 0 admits only the Kraken and turn 1 only the Leviathan. Any other type passed in
        // counts as the Leviathan.
        if ((d.turn == 0) != isKraken) {
            return false;
        }
        return SeaMonster.spawnRule(type, level, reason, pos, rnd);
    }

    /** Scheduling hooks called from the entities themselves. */
    public static void onSpawn(SeaMonster giant, MobSpawnType reason) {
        // The server is null on a client-side entity, so nothing is recorded there.
        if (forced(reason) || giant.m_20194_() == null) {
            return;
        }
        Data d = Data.get(giant.m_20194_());
        // A new natural spawn overwrites any earlier UUID, so only the newest giant is tracked.
        d.alive = giant.m_20148_();
        d.lastSeen = giant.m_20194_().m_129783_().m_46467_();
        d.m_77762_();
    }

    public static void beat(SeaMonster giant) {
        // Saved data is touched only on ticks divisible by 100, far inside the 12000-tick stale
        // window.
        if (giant.f_19797_ % 100 != 0 || giant.m_20194_() == null) {
            return;
        }
        Data d = Data.get(giant.m_20194_());
        // Only the tracked giant refreshes lastSeen. An older or forced giant's beats are ignored.
        if (giant.m_20148_().equals(d.alive)) {
            d.lastSeen = giant.m_20194_().m_129783_().m_46467_();
            d.m_77762_();
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        Entity e = event.getEntity();
        if (e.m_9236_().f_46443_ || e.m_20194_() == null || !isGiant(e)) {
            return;
        }
        Data d = Data.get(e.m_20194_());
        // Only the tracked giant's death flips the turn and starts the cooldown. Killing a forced
        // or stale giant changes nothing.
        if (!e.m_20148_().equals(d.alive)) {
            return;
        }
        d.alive = null;
        d.turn = 1 - d.turn;
        // With a cooldown of 2 days, the next giant may spawn 48000 ticks after this death.
        d.nextAt = e.m_20194_().m_129783_().m_46467_()
                + (long) RiftConfig.SEA_GIANT_COOLDOWN_DAYS.get() * DAY;
        d.m_77762_();
    }
}
