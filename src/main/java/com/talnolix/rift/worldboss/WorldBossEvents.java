/*
 * Runs the world-boss schedule on the server tick and keeps its state in one saved record per
 * server, so it survives restarts. Every 100 ticks, tick compares overworld game time against that
 * record and calls spawn, which uses findSpot to place bosses and compass to point each player
 * towards the nearest one. death removes slain bosses from the record's live set, and that set is
 * what tick checks before spawning again. The commands read and reset the same record and call
 * spawn directly for manual summons.
 */
package com.talnolix.rift.worldboss;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.entity.WorldBoss;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The world bosses: timed spawns near a random player, death announcements and the
 * /riftbound worldboss commands (the Ossifex's blight lives in {@link OssifexBlight}).
 *
 * <p>Spawn timing is a fixed in-game-day interval. Normally one boss spawns at a time, with a
 * configurable chance of a pair.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class WorldBossEvents {
    private WorldBossEvents() {}

    /** One row per boss: command key, entity type and whether it spawns in the air. */
    private record Kind(String key, Supplier<? extends EntityType<? extends WorldBoss>> type,
                        boolean flies) {}

    /**
     * Each key is also a command argument and a tab suggestion, so keys must stay unique and must
     * not be "pair", which the spawn command reserves for a two-boss summon.
     */
    private static final List<Kind> KINDS = List.of(
            new Kind("stormscale_viper", com.talnolix.rift.RiftRegistry.STORMSCALE_VIPER, false),
            new Kind("veilwing_stalker", com.talnolix.rift.RiftRegistry.VEILWING_STALKER, true),
            new Kind("gravemantle_colossus", com.talnolix.rift.RiftRegistry.GRAVEMANTLE_COLOSSUS, false),
            new Kind("auric_squall", com.talnolix.rift.RiftRegistry.AURIC_SQUALL, true),
            new Kind("ossifex", com.talnolix.rift.RiftRegistry.OSSIFEX, false));

    /**
     * One in-game day in game ticks, used to convert configured day counts into game-time offsets.
     */
    private static final long DAY = 24000L;

    /**
     * Shared by tick, spawn, death and the commands; each change is followed by m_77762_ so the
     * record is marked dirty and written on the next save.
     */
    public static final class Data extends SavedData {
        /** Game time of the next spawn, or -1 while dormant/fresh. */
        long nextAt = -1L;
        /** Consecutive times we had to wait because one was still alive. */
        int waited;
        /** UUIDs of the live bosses. */
        final Set<UUID> alive = new HashSet<>();

        /**
         * Looks the record up under a fixed key in the overworld's data storage, building it with
         * load when saved data exists and with the no-arg constructor otherwise, so every
         * dimension sees the same instance.
         */
        static Data get(MinecraftServer server) {
            return server.m_129783_().m_8895_().m_164861_(
                    Data::load, Data::new, "ssriftbound_worldboss");
        }

        static Data load(CompoundTag t) {
            Data d = new Data();
            // A missing "next" key must mean dormant; reading it as 0 would make the first check
            // treat a spawn as overdue and skip the initial full-interval wait.
            d.nextAt = t.m_128441_("next") ? t.m_128454_("next") : -1L;
            d.waited = t.m_128451_("waited");
            // UUIDs are stored as int-array tags, so only list entries of that type are read back,
            // matching what save writes.
            for (Tag e : t.m_128437_("alive", Tag.TAG_INT_ARRAY)) {
                d.alive.add(NbtUtils.m_129233_(e));
            }
            return d;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag t) {
            // -1 is written as-is, so a dormant timer stays dormant after reload.
            t.m_128356_("next", nextAt);
            t.m_128405_("waited", waited);
            ListTag list = new ListTag();
            for (UUID u : alive) {
                list.add(NbtUtils.m_129226_(u));
            }
            t.m_128365_("alive", list);
            return t;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so this logic fires once per server tick, and only while world
        // bosses are enabled in the config.
        if (event.phase != TickEvent.Phase.END || !RiftConfig.WORLD_BOSSES.get()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Checks run every 100th server tick, so a spawn can fire up to 99 ticks after nextAt.
        if (server.m_129921_() % 100 != 0) {
            return;
        }
        ServerLevel overworld = server.m_129783_();
        Data d = Data.get(server);
        // Only overworld players that pass both checks count. With none, nothing advances, but
        // nextAt is absolute game time, so a spawn that falls due while nobody is online fires at
        // the first check after someone eligible returns.
        List<ServerPlayer> players = overworld.m_6907_().stream()
                .filter(p -> !p.m_5833_() && p.m_6084_()).toList();
        if (players.isEmpty()) {
            return;
        }
        long now = overworld.m_46467_();
        if (d.nextAt < 0) {
            d.nextAt = now + (long) RiftConfig.WORLD_BOSS_DAYS.get() * DAY;
            d.m_77762_();
            return; // fresh world: first spawn a full interval from now, not instantly
        }
        if (now < d.nextAt) {
            return;
        }
        // Postpones up to five times while any tracked boss lives. Trace: due at T with a boss
        // alive, waited goes 0→1 and next becomes T+1d; by T+4d waited is 5 and next is T+5d; at
        // T+5d the test fails and a spawn happens anyway.
        if (!d.alive.isEmpty() && d.waited < 5) {
            d.waited++;
            d.nextAt = now + DAY; // a boss is still alive: wait a day, five tries max
            d.m_77762_();
            return;
        }
        // Survivors are forgotten here, so they no longer block future spawns and their later
        // deaths free no slot.
        d.alive.clear();
        d.waited = 0;
        // A configurable chance of a PAIR: two bosses at once.
        int count = overworld.f_46441_.m_188503_(100) < RiftConfig.WORLD_BOSS_PAIR_PERCENT.get() ? 2 : 1;
        spawn(overworld, d, players.get(overworld.f_46441_.m_188503_(players.size())), null, count);
        // The next interval is measured from this check, not from the old nextAt, and is set even
        // if spawn placed nothing, so a failed spawn waits a full interval.
        d.nextAt = now + (long) RiftConfig.WORLD_BOSS_DAYS.get() * DAY;
        d.m_77762_();
    }

    /** @param only a specific boss for /riftbound worldboss spawn, otherwise the shuffled deck. */
    static int spawn(ServerLevel overworld, Data d, ServerPlayer anchor, Kind only, int count) {
        List<Kind> pick = new ArrayList<>(KINDS);
        // The shuffled copy gives a random boss and guarantees that a pair is two different kinds;
        // a kind that cannot be placed falls through to the next one in the deck. With only set,
        // at most one boss spawns whatever count is.
        Collections.shuffle(pick, new Random(overworld.f_46441_.m_188505_()));
        if (only != null) {
            pick = List.of(only);
        }
        List<Vec3> placed = new ArrayList<>();
        List<Component> names = new ArrayList<>();
        for (Kind kind : pick) {
            if (placed.size() >= count) {
                break;
            }
            // A second boss is placed 12-20 blocks from the first rather than near the anchor, so
            // a pair spawns together.
            Vec3 spot = findSpot(overworld, anchor, placed.isEmpty() ? null : placed.get(0),
                    kind.flies());
            if (spot == null) {
                continue;
            }
            // Creation can return null; that kind is then skipped like an unplaceable one.
            WorldBoss boss = kind.type().get().m_20615_(overworld);
            if (boss == null) {
                continue;
            }
            boss.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, overworld.f_46441_.m_188501_() * 360, 0);
            // Initialised with the EVENT spawn reason and the local difficulty at its spot before
            // being added to the world.
            boss.m_6518_(overworld, overworld.m_6436_(BlockPos.m_274446_(spot)),
                    MobSpawnType.EVENT, null, null);
            overworld.m_7967_(boss);
            d.alive.add(boss.m_20148_());
            placed.add(spot);
            names.add(boss.m_6095_().m_20676_());
        }
        // With nothing placed there is no announcement, and callers get 0.
        if (placed.isEmpty()) {
            return 0;
        }
        PlayerList list = overworld.m_7654_().m_6846_();
        list.m_240416_(Component.m_237110_(
                "ssriftbound.worldboss.rises", names.get(0)).m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);
        if (names.size() > 1) {
            list.m_240416_(Component.m_237110_(
                    "ssriftbound.worldboss.pair", names.get(1)).m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
        }
        // Every overworld player is told about the closest boss. Squared distances are compared
        // because the ordering is the same as for real distances. The distance is floored to tens,
        // for example 57.3 becomes 5.73, then 5, then 50.
        for (ServerPlayer p : overworld.m_6907_()) {
            // Point at the boss NEAREST that player.
            Vec3 nearest = placed.get(0);
            for (Vec3 v : placed) {
                if (v.m_82557_(p.m_20182_()) < nearest.m_82557_(p.m_20182_())) {
                    nearest = v;
                }
            }
            p.m_213846_(Component.m_237110_("ssriftbound.worldboss.hint",
                    (int) (Math.sqrt(nearest.m_82557_(p.m_20182_())) / 10) * 10,
                    compass(nearest.m_82546_(p.m_20182_())), "you").m_130940_(ChatFormatting.GRAY));
        }
        return placed.size();
    }

    /**
     * Somewhere findable: 44-64 blocks from the anchor (or 12-20 from a first boss when
     * pairing), on a surface without fluid; flyers start 12 blocks above it.
     */
    static Vec3 findSpot(ServerLevel overworld, ServerPlayer anchor, Vec3 near, boolean flies) {
        // Thirty random tries, each a point on a ring around the anchor or around the first boss;
        // the method returns null if all fail.
        for (int i = 0; i < 30; i++) {
            double x, z;
            if (near == null) {
                double a = overworld.f_46441_.m_188500_() * Math.PI * 2;
                double r = 44 + overworld.f_46441_.m_188500_() * 20;
                x = anchor.m_20185_() + Math.cos(a) * r;
                z = anchor.m_20189_() + Math.sin(a) * r;
            } else {
                double a = overworld.f_46441_.m_188500_() * Math.PI * 2;
                double r = 12 + overworld.f_46441_.m_188500_() * 8;
                x = near.f_82479_ + Math.cos(a) * r;
                z = near.f_82481_ + Math.sin(a) * r;
            }
            BlockPos pos = BlockPos.m_274561_(x, 0, z);
            // Unloaded chunks are skipped, so the search never forces chunk loading.
            if (!overworld.m_46805_(pos)) {
                continue;
            }
            BlockPos surf = overworld.m_5452_(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos);
            // The heightmap gives the first position above the top motion-blocking, non-leaf
            // block. The block under it must hold no fluid, which rules out water and lava
            // surfaces.
            if (overworld.m_6425_(surf.m_7495_()).m_76178_()) {
                return new Vec3(x, surf.m_123342_() + (flies ? 12 : 0), z);
            }
        }
        return null;
    }

    /** Compass point for the spawn hint. */
    static String compass(Vec3 offset) {
        String[] dirs = {"east", "south-east", "south", "south-west", "west",
                "north-west", "north", "north-east"};
        // atan2(z, x) divided by 45° and rounded gives -4..4. Since +z is south, an offset of (0,
        // -10) gives -π/2, so -2, then 6, which is "north". A zero offset gives "east".
        int i = (int) Math.round(Math.atan2(offset.f_82481_, offset.f_82479_) / (Math.PI / 4));
        if (i < 0) {
            i += 8;
        }
        return dirs[i % 8];
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        Entity e = event.getEntity();
        // Runs on the server only, for entities carrying the world-boss tag.
        if (e.m_9236_().f_46443_ || !e.m_19880_().contains("ssriftbound_worldboss")
                || e.m_20194_() == null) {
            return;
        }
        Data d = Data.get(e.m_20194_());
        if (d.alive.remove(e.m_20148_())) {
            d.m_77762_(); // frees the boss's slot
        }
        // The kill is announced even for bosses no longer tracked, such as those forgotten after
        // five postponements or a reset.
        e.m_20194_().m_6846_().m_240416_(
                Component.m_237110_("ssriftbound.worldboss.slain",
                        e.m_6095_().m_20676_()).m_130940_(ChatFormatting.GOLD), false);
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // "pair" is added after the boss keys for suggestions and the error text.
        List<String> names = new ArrayList<>();
        for (Kind k : KINDS) {
            names.add(k.key());
        }
        names.add("pair");
        event.getDispatcher().register(Commands.m_82127_("riftbound")
                .then(Commands.m_82127_("worldboss")
                        .executes(c -> {
                            Data d = Data.get(c.getSource().m_81377_());
                            // Clamped at zero while a spawn is overdue. For example, 36000 ticks
                            // left shows as "1.5" days; a dormant timer shows "?".
                            long left = Math.max(0, d.nextAt
                                    - c.getSource().m_81377_().m_129783_().m_46467_());
                            c.getSource().m_288197_(() -> Component.m_237110_(
                                    "ssriftbound.worldboss.status",
                                    d.nextAt < 0 ? "?" : String.format("%.1f", left / (double) DAY),
                                    d.alive.size()), false);
                            return 1;
                        })
                        .then(Commands.m_82127_("spawn").requires(s -> s.m_6761_(3))
                                .then(Commands.m_82129_("which", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82970_(
                                                names, b))
                                        .executes(c -> {
                                            CommandSourceStack src = c.getSource();
                                            // The executing player is the anchor, so manual bosses
                                            // land around whoever ran the command, using their
                                            // coordinates in the overworld.
                                            ServerPlayer p = src.m_81375_();
                                            String which = StringArgumentType.getString(c, "which");
                                            Kind only = null;
                                            for (Kind kind : KINDS) {
                                                if (kind.key().equals(which)) {
                                                    only = kind;
                                                }
                                            }
                                            if (only == null && !which.equals("pair")) {
                                                src.m_81352_(Component.m_237113_(
                                                        "Unknown world boss. Use one of: "
                                                                + String.join(", ", names)));
                                                return 0;
                                            }
                                            // "pair" leaves only null, so two different random
                                            // kinds are requested. The command result is the
                                            // number actually spawned, 0 when no spot was found.
                                            int spawned = spawn(src.m_81372_().m_7654_().m_129783_(),
                                                    Data.get(src.m_81377_()), p, only,
                                                    only == null ? 2 : 1);
                                            return spawned;
                                        })))
                        .then(Commands.m_82127_("cure").requires(s -> s.m_6761_(3))
                                .executes(c -> {
                                    // Admin shortcut: cure the Ossifex blight right away.
                                    int restored = OssifexBlight.forceCure(
                                            c.getSource().m_81377_());
                                    c.getSource().m_288197_(() -> Component.m_237113_(
                                            "Curing the bone blight: " + restored
                                                    + " blocks to restore."), true);
                                    // The count reported by OssifexBlight.forceCure is both shown
                                    // and returned as the command result.
                                    return restored;
                                }))
                        .then(Commands.m_82127_("reset").requires(s -> s.m_6761_(3))
                                .executes(c -> {
                                    Data d = Data.get(c.getSource().m_81377_());
                                    d.alive.clear();
                                    d.waited = 0;
                                    // Going back to -1 means the next check with a player
                                    // schedules a full interval from then, not an immediate spawn;
                                    // live bosses are forgotten as well.
                                    d.nextAt = -1;
                                    d.m_77762_();
                                    c.getSource().m_288197_(() -> Component.m_237113_(
                                            "World boss timer reset."), true);
                                    return 1;
                                }))));
    }
}
