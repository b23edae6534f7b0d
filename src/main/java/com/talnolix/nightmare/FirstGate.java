package com.talnolix.nightmare;

import com.mojang.brigadier.CommandDispatcher;
import com.talnolix.TalnoLix;
import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;
import com.talnolix.nightmare.second.NightmareSeedBlock;
import com.talnolix.nightmare.second.NightmareSeeds;
import com.talnolix.nightmare.second.OverworldGates;
import com.talnolix.registry.ModBlocks;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;
import com.talnolix.untethered.Untethered;
import com.talnolix.waypoint.Waypoints;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * <b>The Nightmare Gateway.</b>
 *
 * <p>A shrine built in the Overworld at a configured distance from the world spawn.
 * An Aspirant who stands in it is pulled into the first Nightmare; the gate also keeps a
 * waypoint, reminds players where it stands, and is protected from breaking, placing
 * and explosions when the setting is on.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class FirstGate {

    private FirstGate() {}

    /** The waypoint id of the gate. */
    public static final String WAYPOINT = "first_gate";
    private static final int WAYPOINT_COLOR = 0xBFE9FF;


    /** Player persisted-data keys. */
    private static final String RETRY_KEY = "shadowslave_gate_retry";
    private static final String REMIND_KEY = "shadowslave_gate_reminded";

    /** Whether the first Nightmare may be entered through the gateway; true while the config isn't loaded. */
    public static boolean gatewayEntry() {
        try {
            // Any value other than "sleep" allows the gateway, so both entries can be on at once.
            return !"sleep".equals(SoulConfig.FIRST_NIGHTMARE_ENTRY.get());
        } catch (IllegalStateException notLoaded) {
            // Before the config loads the gateway counts as on, while sleep entry counts as off.
            return true;
        }
    }

    /** Whether the first Nightmare may be entered by sleeping; false while the config isn't loaded. */
    public static boolean sleepEntry() {
        try {
            return !"gateway".equals(SoulConfig.FIRST_NIGHTMARE_ENTRY.get());
        } catch (IllegalStateException notLoaded) {
            return false;
        }
    }

    // ===== State =====

    /** Record for this world: where the gate stands, with the spawn and distance it was
     *  built for — values that disagree with the current ones mean it needs building again. */
    static final class Data extends SavedData {
        private static final String NAME = "shadowslave_first_gate";

        @Nullable BlockPos at;
        /** The world spawn when the gate was built. */
        @Nullable BlockPos spawn;
        /** {@code gateway_distance} at build time, {@code -1} until the gate is built. */
        int distance = -1;
        /** The one-time {@code gateway_distance} 8→50 migration has run (see below). */
        boolean moved50;

        static Data get(MinecraftServer server) {
            return server.m_129783_().m_8895_()
                    .m_164861_(Data::load, Data::new, NAME);
        }

        private static Data load(CompoundTag tag) {
            Data data = new Data();
            if (tag.m_128441_("at")) data.at = NbtUtils.m_129239_(tag.m_128469_("at"));
            if (tag.m_128441_("spawn")) data.spawn = NbtUtils.m_129239_(tag.m_128469_("spawn"));
            // Missing "distance" reads as -1, which never equals a configured distance, so an old
            // record always rebuilds on the next start.
            data.distance = tag.m_128441_("distance") ? tag.m_128451_("distance") : -1;
            data.moved50 = tag.m_128471_("moved50");
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            if (at != null) tag.m_128365_("at", NbtUtils.m_129224_(at));
            if (spawn != null) tag.m_128365_("spawn", NbtUtils.m_129224_(spawn));
            tag.m_128405_("distance", distance);
            tag.m_128379_("moved50", moved50);
            return tag;
        }
    }

    /** The gate's position, or null while none has been built. */
    @Nullable
    public static BlockPos at(MinecraftServer server) {
        return Data.get(server).at;
    }

    // ===== The shrine: lifecycle =====

    /** Builds the gate if there is none, and rebuilds it when the spawn has moved, the
     *  distance setting no longer matches what's standing, or the gate sits on the spawn
     *  building's square. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (!gatewayEntry()) return; // no shrine when the first Nightmare is entered by sleeping
        ServerLevel overworld = event.getServer().m_129783_();
        Data data = Data.get(event.getServer());

        // One-time migration: a distance still at the old default of 8 becomes 50.
        // (An operator who deliberately set 8 is indistinguishable and gets moved too;
        // they can set the number again, and the flag means it happens at most once.)
        if (!data.moved50) {
            // The flag is set and marked dirty before the config is checked, so the migration runs
            // at most once per world even when the distance is not 8.
            data.moved50 = true;
            data.m_77762_();
            if (SoulConfig.GATEWAY_DISTANCE.get() == 8) {
                SoulConfig.GATEWAY_DISTANCE.set(50);
                SoulConfig.GATEWAY_DISTANCE.save();
                TalnoLix.LOGGER.info("The Nightmare Gateway's distance from the spawn was the old default (8); it's 50 now");
            }
        }

        BlockPos spawn = overworld.m_220360_();
        // A spawn that shifted by more than 16 blocks (Manhattan distance), a distance setting
        // that differs from the one recorded at build time, or a gate standing on the spawn
        // building's square all count as moved and trigger a rebuild.
        boolean moved = data.spawn == null
                || data.spawn.m_123333_(spawn) > 16
                // The setting moved: the gate moves.
                || data.distance != SoulConfig.GATEWAY_DISTANCE.get()
                // The gate stands on the spawn building's square.
                || (data.at != null && onSquareBuilding(data.at, spawn));
        if (data.at == null || moved) {
            build(overworld, data);
        }
    }

    /** Rebuilds the gate at {@code top}. */
    public static void moveTo(MinecraftServer server, BlockPos top) {
        if (!gatewayEntry()) return;
        ServerLevel overworld = server.m_129783_();
        buildAt(overworld, Data.get(server), top, overworld.m_220360_(),
                SoulConfig.GATEWAY_DISTANCE.get());
    }

    /** Builds the gate on a freshly found spot near the spawn, the old shrine taken down first, the data updated. */
    static BlockPos build(ServerLevel overworld, Data data) {
        BlockPos spawn = overworld.m_220360_();
        int distance = SoulConfig.GATEWAY_DISTANCE.get();
        return buildAt(overworld, data, findSpot(overworld, spawn, distance), spawn, distance);
    }

    /** Builds a shrine AT {@code top}, the old one taken down first, and brings the data in
     *  line. Does NOT teleport anyone. */
    private static BlockPos buildAt(ServerLevel overworld, Data data, BlockPos top,
                                    BlockPos spawn, int distance) {
        // The old shrine is taken down only when it stands elsewhere and its chunk is loaded. An
        // unloaded old shrine stays in the world while the record points to the new spot.
        if (data.at != null && !data.at.equals(top) && overworld.m_46805_(data.at)) {
            takeDown(overworld, data.at);
        }

        OverworldGates.shrine(overworld, top, 1);

        // Immutable copies are stored, so a mutable position passed in cannot change the record
        // later.
        data.at = top.m_7949_();
        data.spawn = spawn.m_7949_();
        data.distance = distance;
        // Marks the record dirty; without it the new position would not be saved with the world.
        data.m_77762_();
        TalnoLix.LOGGER.info("The Nightmare Gateway stands at {} (world spawn {})",
                top.m_123344_(), spawn.m_123344_());
        return top;
    }

    /** Removes an old shrine: the gate block, the corner pieces and the 5x5 floor, which is
     *  refilled. Blocks the shrine doesn't use are left alone. */
    private static void takeDown(ServerLevel level, BlockPos at) {
        if (isGate(level.m_8055_(at))) level.m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos floor = at.m_7918_(dx, -1, dz);
                // Only the four corners (|dx| = |dz| = 2) carry the corner pieces, one block up
                // and two blocks up from the floor layer.
                if (Math.abs(dx) == 2 && Math.abs(dz) == 2) {
                    if (level.m_8055_(floor.m_6630_(2)).m_60713_(Blocks.f_50682_))
                        level.m_7731_(floor.m_6630_(2), Blocks.f_50016_.m_49966_(), 3);
                    if (level.m_8055_(floor.m_7494_()).m_60713_(Blocks.f_50711_))
                        level.m_7731_(floor.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
                }
                BlockState state = level.m_8055_(floor);
                // Only the two floor block types the shrine uses are replaced; anything a player
                // put there instead stays.
                if (state.m_60713_(Blocks.f_50735_)
                        || state.m_60713_(Blocks.f_50723_)) {
                    // Refill with the solid, dry block underneath when there is one,
                    // otherwise with the default fill (swapped when open to the sky).
                    BlockState under = level.m_8055_(floor.m_7495_());
                    // The block below is copied only if it is not air, holds no fluid and is a
                    // full solid block; otherwise the default fill is used.
                    BlockState fill = (!under.m_60795_() && under.m_60819_().m_76178_()
                            && under.m_60804_(level, floor.m_7495_()))
                            ? under : Blocks.f_50493_.m_49966_();
                    // The default fill is swapped for the sky variant when the space above the
                    // floor can see the sky, so an exposed floor matches the surface.
                    if (fill.m_60713_(Blocks.f_50493_)
                            && level.m_45527_(floor.m_7494_()))
                        fill = Blocks.f_50440_.m_49966_();
                    level.m_7731_(floor, fill, 3);
                }
            }
        }
    }

    /** Searches rings around the spawn, starting at the requested distance, for a good spot
     *  off the spawn building's square; if none is found, the spot straight north at the
     *  requested distance is used. */
    private static BlockPos findSpot(ServerLevel level, BlockPos spawn, int distance) {
        for (int ring = 0; ring <= 3; ring++) {
            // Rings grow by 4 blocks: with distance 50 the search tries radii 50, 54, 58 and 62
            // before giving up.
            int radius = distance + ring * 4;
            // Scan a full circle before walking out to the next ring.
            // radius 0 means the spawn itself — one search, not sixteen.
            int steps = radius == 0 ? 1 : 16;
            // North first, then south, then alternating outward from north on both sides.
            for (int i = 0; i < steps; i++) {
                // Visit order for 16 steps: i=0→slot 0 (north), i=1→slot 8 (south), i=2→1, i=3→15,
                // i=4→2, i=5→14, and so on, so each slot 0..15 is tried exactly once and the spots
                // nearest north come first.
                int slot = i == 0 ? 0 : i == 1 ? steps / 2 : i % 2 == 0 ? i / 2 : steps - i / 2;
                // Slot 0 sits at -π/2, so cos is 0 and sin is -1: the offset is (0, -radius),
                // straight north, because negative Z is north.
                double angle = (-Math.PI / 2) + 2 * Math.PI * slot / steps;
                BlockPos aim = spawn.m_7918_((int) Math.round(Math.cos(angle) * radius), 0,
                        (int) Math.round(Math.sin(angle) * radius));
                if (onSquareBuilding(aim, spawn)) continue;
                if (!level.m_46805_(aim)) continue;
                BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, aim);
                if (OverworldGates.good(level, top)) {
                    return top;
                }
            }
        }
        // Fallback when no ring gives a good spot: straight north at the requested distance. The
        // spawn-building check and the loaded check are skipped here.
        BlockPos aim = spawn.m_7918_(0, 0, -distance);
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, aim);
    }

    /** Would a shrine there land on the spawn building's square (east or west of the spawn)? */
    private static boolean onSquareBuilding(BlockPos p, BlockPos spawn) {
        int dx = p.m_123341_() - spawn.m_123341_(), dz = p.m_123343_() - spawn.m_123343_();
        // The square is |dz| ≤ 7 and 3 ≤ |dx| ≤ 15, two strips east and west of the spawn. A spot
        // straight north or south with |dz| > 7 is never on it.
        return Math.abs(dz) <= 7 && Math.abs(dx) >= 3 && Math.abs(dx) <= 15;
    }

    private static boolean isGate(BlockState state) {
        return state.m_60713_(ModBlocks.NIGHTMARE_SEED.get())
                && state.m_61143_(NightmareSeedBlock.TIER) == 1;
    }

    // ===== Keeping the shrine =====

    /** Every 40 ticks the waypoints are synced; every 10 ticks, while the gateway entry is
     *  on, the shrine is kept standing, players standing in it are pulled in, and players
     *  are reminded where it is now and then. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        int time = server.m_129921_();

        // The offset 3 spreads this work off tick 0. Waypoints sync every 40 ticks (2 seconds) for
        // all players, even when the gateway entry is off, so they get cleared.
        if (time % 40 == 3) {
            BlockPos gate = gatewayEntry() ? Data.get(server).at: null; // no waypoint when the first Nightmare is entered by sleeping
            for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                waypoint(sp, gate);
            }
        }

        // Everything below runs every 10 ticks and only while the gateway entry is on. The 200-
        // and 400-tick checks below also use offset 3, so they land on these same ticks.
        if (time % 10 != 3 || !gatewayEntry()) return;
        ServerLevel overworld = server.m_129783_();
        Data data = Data.get(server);
        if (data.at == null) {
            // No gate yet: try building one now and then.
            if (time % 200 == 3)
                build(overworld, data);
            return;
        }
        BlockPos at = data.at;

        // Restore the shrine if its gate block is gone.
        if (time % 200 == 3 && overworld.m_46805_(at) && !isGate(overworld.m_8055_(at))) {
            OverworldGates.shrine(overworld, at, 1);
        }

        // The player list is copied because entering the Nightmare can move a player out of the
        // Overworld while the loop runs.
        for (ServerPlayer sp : List.copyOf(overworld.m_6907_())) {
            UUID id = sp.m_20148_();
            // Spectators, and anyone outside the gate column, lose both their dwell count and
            // their step-out mark. Leaving the gate is what allows a new attempt.
            if (sp.m_5833_() || !inGate(sp, at)) {
                DWELLING.remove(id);
                STEP_OUT.remove(id);
                continue;
            }
            if (STEP_OUT.contains(id)) continue; // stay out until they leave it

            // DWELL is 2 and passes are 10 ticks apart, so a player is pulled in on the second
            // pass, about half a second after first being seen. The message and sound come only on
            // the first pass.
            int n = DWELLING.merge(id, 1, Integer::sum);
            if (n == 1 && eligible(sp, false)) {
                sp.m_5661_(Component.m_237115_("gate.shadowslave.pull")
                        .m_130940_(ChatFormatting.AQUA), true);
                sp.m_6330_(SoundEvents.f_144212_, SoundSource.BLOCKS, 1.0F, 0.6F);
            }
            if (n >= DWELL) {
                DWELLING.remove(id);
                // Marked before entering, so an entry that fails or is refused cannot repeat every
                // pass while the player keeps standing there.
                STEP_OUT.add(id); // one try until they step out
                enter(sp, at);
            }
        }

        // Remind players who haven't been reminded for the configured time.
        if (time % 400 == 3) {
            int every = SoulConfig.GATEWAY_REMINDER_MINUTES.get();
            if (every > 0) {
                long now = overworld.m_46467_();
                for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                    // The reminder interval is set in minutes; 1200 ticks make a minute. A player
                    // with no stamp reads 0, so they are reminded at the first check.
                    if (now - persisted(sp).m_128454_(REMIND_KEY) >= every * 1200L) remind(sp);
                }
            }
        }
    }

    /**
     * Dwell counts and step-out marks live only in memory; they are reset when the server restarts
     * and are shared by every player on this server.
     */
    private static final int DWELL = 2;
    private static final Map<UUID, Integer> DWELLING = new HashMap<>();
    private static final Set<UUID> STEP_OUT = new HashSet<>();

    /** Whether the player stands in the gate block's column, with some tolerance. */
    private static boolean inGate(ServerPlayer sp, BlockPos at) {
        // The tolerance of 0.8 around the block centre, plus a vertical window from half a block
        // below the gate to 1.5 above, lets a player count as inside even a little off-centre or
        // mid-jump.
        return Math.abs(sp.m_20185_() - (at.m_123341_() + 0.5)) < 0.8
                && Math.abs(sp.m_20189_() - (at.m_123343_() + 0.5)) < 0.8
                && sp.m_20186_() >= at.m_123342_() - 0.5 && sp.m_20186_() < at.m_123342_() + 1.5;
    }

    /** Uses the gate at {@code pos} directly: one attempt, then the player has to step out. */
    public static void use(ServerPlayer sp, BlockPos pos) {
        STEP_OUT.add(sp.m_20148_());
        DWELLING.remove(sp.m_20148_());
        enter(sp, pos);
    }

    /** Moves an eligible player in front of the gate and starts the first Nightmare. */
    private static void enter(ServerPlayer sp, BlockPos at) {
        if (!eligible(sp, true)) return;
        // Moves the player two blocks south of the gate, out of its column, before starting the
        // Nightmare.
        sp.m_6021_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 2.5);
        // When another system takes over the player, the first Nightmare is not started, and the
        // player keeps any step-out mark already set.
        if (Untethered.intercept(sp)) return;
        // A refused start also needs a step out, so the gate does not retry every half second.
        if (!FirstNightmare.start(sp)) STEP_OUT.add(sp.m_20148_()); // stay out until they step off
    }

    /** Whether the player may take the gate: the gateway entry is on, they are an Aspirant
     *  with no Nightmare active, and their retry wait has run out. With {@code tell} they
     *  are told why not. */
    private static boolean eligible(ServerPlayer sp, boolean tell) {
        if (!gatewayEntry()) {
            if (tell) Spell.whisper(sp, "gate.shadowslave.sleep_only");
            return false;
        }
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || data.getNightmare().active) return false;
        if (data.getRank() == Rank.ASPIRANT) {
            // The wait is the stored deadline minus the current Overworld game time. A player with
            // no stored deadline reads 0 and can go at once.
            long wait = persisted(sp).m_128454_(RETRY_KEY) - sp.f_8924_.m_129783_().m_46467_();
            if (wait > 0) {
                if (tell) Spell.whisper(sp, "gate.shadowslave.wait",
                        Math.max(1, (wait + 1199) / 1200));
                return false;
            }
            return true;
        }
        if (tell) Spell.whisper(sp, data.getRank().isInfected()
                ? "gate.shadowslave.done" : "gate.shadowslave.not_infected");
        return false;
    }

    /** Called by {@link FirstNightmare} when the first one fails: starts the retry wait. */
    static void onFailed(ServerPlayer sp) {
        int minutes = SoulConfig.GATEWAY_RETRY_MINUTES.get();
        // A retry time of zero or less means failed Aspirants may try again at once; no deadline
        // is stored.
        if (minutes <= 0) return;
        CompoundTag tag = persisted(sp);
        // The deadline is the current Overworld game time plus the configured minutes at 1200
        // ticks each; the long multiplication keeps large minute values from overflowing.
        tag.m_128356_(RETRY_KEY, sp.f_8924_.m_129783_().m_46467_() + minutes * 1200L);
        // The tag is written back under the same key, so the change still holds if the read gave a
        // fresh compound rather than the stored one.
        sp.getPersistentData().m_128365_("PlayerPersisted", tag);
    }

    // ===== The waypoint =====

    /** Shows the gate waypoint to Aspirants without an active Nightmare who are neither in
     *  the Nightmare nor abandoned, when the setting is on; clears it otherwise. */
    static void waypoint(ServerPlayer sp, @Nullable BlockPos gate) {
        boolean want = gate != null
                && SoulConfig.GATEWAY_WAYPOINT.get()
                && !FirstNightmare.isInNightmare(sp)
                && !FailureHunt.isAbandoned(sp);
        if (want) {
            SoulData data = SoulDataHelper.get(sp).orElse(null);
            // Only Aspirants without an active Nightmare get the waypoint; everyone else has it
            // cleared by passing null.
            want = data != null && data.getRank() == Rank.ASPIRANT
                    && !data.getNightmare().active;
        }
        Waypoints.set(sp, WAYPOINT, Level.f_46428_, want ? gate : null,
                "waypoint.shadowslave.first_gate", WAYPOINT_COLOR);
    }

    /** Refreshes the waypoint and tells an Aspirant where the gate is: a rounded distance
     *  and direction in the Overworld, the coordinates elsewhere. */
    public static void remind(ServerPlayer sp) {
        // Abandoned: only clear the waypoint.
        if (FailureHunt.isAbandoned(sp)) {
            waypoint(sp, null);
            return;
        }
        waypoint(sp, gatewayEntry() ? at(sp.f_8924_) : null);
        if (!gatewayEntry() || FirstNightmare.isInNightmare(sp)) return;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        BlockPos at = at(sp.f_8924_);
        if (data == null || at == null || data.getRank() != Rank.ASPIRANT
                || data.getNightmare().active) return;
        // Stamped before either branch below, so the reminder cadence holds.
        CompoundTag tag = persisted(sp);
        // Stamped before either branch below, so the reminder cadence holds.
        tag.m_128356_(REMIND_KEY, sp.f_8924_.m_129783_().m_46467_());
        sp.getPersistentData().m_128365_("PlayerPersisted", tag);

        if (sp.m_9236_().m_46472_() != Level.f_46428_) {
            // No distance across dimensions: just the coordinates.
            Spell.say(sp, "gate.shadowslave.call.elsewhere", at.m_123341_(), at.m_123343_());
            return;
        }
        double dx = at.m_123341_() + 0.5 - sp.m_20185_();
        double dz = at.m_123343_() + 0.5 - sp.m_20189_();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Within 16 blocks the player is told the gate is here instead of a distance and
        // direction.
        if (dist < 16) {
            Spell.say(sp, "gate.shadowslave.call.here");
            return;
        }
        // Under 100 blocks the distance is rounded to tens (47→50); from 100 on, to fifties
        // (137→150, 124→100).
        int rounded = dist < 100 ? (int) (Math.round(dist / 10) * 10)
                                 : (int) (Math.round(dist / 50) * 50);
        Spell.say(sp, "gate.shadowslave.call", rounded,
                Component.m_237115_("direction.shadowslave." + NightmareSeeds.direction(dx, dz)),
                at.m_123341_(), at.m_123343_());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) remind(sp);
    }

    // ===== Protection =====

    /** The shrine's footprint: 5x5 around the gate, from one block below to three above. */
    private static boolean inShrine(BlockPos at, BlockPos p) {
        int dy = p.m_123342_() - at.m_123342_();
        // A 5x5 column around the gate, from the floor layer one block below up to three above.
        // The protection events and the corner pieces all fall inside it.
        return Math.abs(p.m_123341_() - at.m_123341_()) <= 2
                && Math.abs(p.m_123343_() - at.m_123343_()) <= 2
                && dy >= -1 && dy <= 3;
    }

    /** The Overworld's gate, when protection is on. */
    @Nullable
    private static BlockPos protectedGate(LevelAccessor level) {
        // Protection applies only on the server, only in the Overworld, and only with the setting
        // on. Null turns every handler below into a no-op.
        if (level instanceof ServerLevel sl && sl.m_46472_() == Level.f_46428_
                && SoulConfig.GATEWAY_PROTECTED.get()) {
            return Data.get(sl.m_7654_()).at;
        }
        return null;
    }

    /** Only creative players may break the shrine. */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        BlockPos at = protectedGate(event.getLevel());
        // Creative players may break shrine blocks; everyone else is refused with a message above
        // the hotbar.
        if (at != null && inShrine(at, event.getPos()) && !event.getPlayer().m_7500_()) {
            event.setCanceled(true);
            if (event.getPlayer() instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237115_("gate.shadowslave.protected")
                        .m_130940_(ChatFormatting.GRAY), true);
            }
        }
    }

    /** Only creative players may place blocks in the shrine. */
    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        BlockPos at = protectedGate(event.getLevel());
        if (at == null || !inShrine(at, event.getPos())) return;
        // Placing by anything that is not a creative player is cancelled, including non-player
        // entities.
        if (event.getEntity() instanceof Player p
                && p.m_7500_()) return;
        event.setCanceled(true);
    }

    /** Explosions leave the shrine's blocks alone. */
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        BlockPos at = protectedGate(event.getLevel());
        // Blocks in the shrine are removed from the explosion's list, so it still hits everything
        // else.
        if (at != null) event.getAffectedBlocks().removeIf(p -> inShrine(at, p));
    }

    // ===== Admin =====

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        AdminCommands.register(dispatcher,
                Commands.m_82127_("ss").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("gateway")
                                .executes(ctx -> {
                                    BlockPos at = at(ctx.getSource().m_81377_());
                                    if (at == null) {
                                        ctx.getSource().m_81352_(Component.m_237115_("commands.shadowslave.gateway.none"));
                                        return 0;
                                    }
                                    ctx.getSource().m_288197_(() -> Component.m_237110_(
                                                    "commands.shadowslave.gateway.at",
                                                    at.m_123341_(), at.m_123342_(), at.m_123343_()),
                                            false);
                                    return 1;
                                })
                                .then(Commands.m_82127_("rebuild")
                                        .executes(ctx -> {
                                            ServerLevel overworld = ctx.getSource().m_81377_()
                                                    .m_129783_();
                                            // Rebuild always searches again from the current spawn
                                            // and distance, replacing the old shrine.
                                            BlockPos at = build(overworld,
                                                    Data.get(ctx.getSource().m_81377_()));
                                            ctx.getSource().m_288197_(() -> Component.m_237110_(
                                                            "commands.shadowslave.gateway.built",
                                                            at.m_123341_(), at.m_123342_(), at.m_123343_()),
                                                    true);
                                            return 1;
                                        })))
                        // Builds the gate where the player stands.
                        .then(Commands.m_82127_("here")
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    if (sp.m_9236_().m_46472_() != Level.f_46428_) {
                                        ctx.getSource().m_81352_(Component
                                                .m_237115_("commands.shadowslave.gateway.overworld_only"));
                                        return 0;
                                    }
                                    ServerLevel overworld = sp.m_284548_();
                                    Data data = Data.get(sp.f_8924_);
                                    // Built at the player's feet, with the current spawn and
                                    // distance recorded, so the next server start does not move
                                    // the gate back unless the spawn or setting changes.
                                    BlockPos at = buildAt(overworld, data, sp.m_20183_(),
                                            overworld.m_220360_(),
                                            SoulConfig.GATEWAY_DISTANCE.get());
                                    sp.m_6021_(at.m_123341_() + 0.5, at.m_123342_(),
                                            at.m_123343_() + 2.5);
                                    // Don't pull the player in until they step out and back.
                                    STEP_OUT.add(sp.m_20148_());
                                    ctx.getSource().m_288197_(() -> Component.m_237110_(
                                                    "commands.shadowslave.gateway.built",
                                                    at.m_123341_(), at.m_123342_(), at.m_123343_()),
                                            true);
                                    return 1;
                                })));
    }

    private static CompoundTag persisted(Player p) {
        // Every player-stored value of this class lives in one compound under "PlayerPersisted".
        return p.getPersistentData().m_128469_("PlayerPersisted");
    }
}
