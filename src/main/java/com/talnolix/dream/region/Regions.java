package com.talnolix.dream.region;

import com.talnolix.TalnoLix;
import com.talnolix.citadel.Citadels;
import com.talnolix.dream.DreamConfig;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.DreamRegistry;
import com.talnolix.dream.DreamState;
import com.talnolix.dream.DreamTravel;
import com.talnolix.dream.ShoreRegion;
import com.talnolix.dream.bastion.BastionRegion;
import com.talnolix.dream.frontier.DeepEmptyRegion;
import com.talnolix.dream.frontier.EmptyRegion;
import com.talnolix.dream.frontier.GodgraveRegion;
import com.talnolix.dream.frontier.HollowMountainsRegion;
import com.talnolix.dream.frontier.RavenheartRegion;
import com.talnolix.dream.isles.ChainedIslesRegion;
import com.talnolix.dream.steppe.PaleSteppeRegion;
import com.talnolix.hope.RuinsOfHope;
import com.talnolix.rift.RiftHooks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * The region registry, the lookups, and the per-tick build and player work
 * every region runs under.
 */
public final class Regions {

    public static final ShoreRegion SHORE = new ShoreRegion();
    public static final PaleSteppeRegion PALE_STEPPE = new PaleSteppeRegion();
    public static final BastionRegion BASTION = new BastionRegion();

    public static final ChainedIslesRegion CHAINED_ISLES = new ChainedIslesRegion();
    public static final GodgraveRegion GODGRAVE = new GodgraveRegion();

    public static final HollowMountainsRegion HOLLOW_MOUNTAINS = new HollowMountainsRegion();

    public static final RavenheartRegion RAVENHEART = new RavenheartRegion();

    public static final EmptyRegion THE_EMPTY = new EmptyRegion();

    /**
     * UNMAPPED_WOOD is declared below. It is named through the class and read through a supplier,
     * so its id is only fetched after class setup.
     */
    public static final DeepEmptyRegion WHITE_SHALLOWS = new DeepEmptyRegion(
            "white_shallows", 12288,
            DeepEmptyRegion.Kind.SHALLOWS, 140,
            () -> THE_EMPTY.id(), "shallows_road",
            () -> Regions.UNMAPPED_WOOD.id(), "back_road");

    public static final DeepEmptyRegion UNMAPPED_WOOD = new DeepEmptyRegion(
            "unmapped_wood", 16384,
            DeepEmptyRegion.Kind.WOOD, 100,
            () -> WHITE_SHALLOWS.id(), "on_road",
            () -> Regions.QUIET_CITY.id(), "back_road");

    /** The last of the chain: it has no onward gate. */
    public static final DeepEmptyRegion QUIET_CITY = new DeepEmptyRegion(
            "quiet_city", 20480, DeepEmptyRegion.Kind.CITY, 60,
            () -> UNMAPPED_WOOD.id(), "on_road", null, "");

    /**
     * at returns the first region that contains a point, so the order here decides overlaps.
     */
    public static final List<Region> ALL = RiftHooks.regions(List.of(SHORE, PALE_STEPPE, BASTION, CHAINED_ISLES, GODGRAVE, HOLLOW_MOUNTAINS, RAVENHEART, THE_EMPTY, WHITE_SHALLOWS, UNMAPPED_WOOD, QUIET_CITY));

    /** Ticks between two runs of the planner. */
    private static final int PLAN_EVERY = 10;
    /** Ticks between the slower gate and upkeep checks. */
    private static final int GATE_CHECK_EVERY = 40;
    /** Game time of each gate's last heal, by gate key. */
    private static final Map<String, Long> HEALED = new HashMap<>();

    /**
     * The region each player was last in, by UUID. A change tells the old region's hazards to
     * forget the player.
     */
    private static final Map<UUID, Region> LAST = new HashMap<>();

    private Regions() {
    }

    @Nullable
    public static Region at(double x, double z) {
        for (Region r : ALL) {
            if (r.contains(x, z)) {
                return r;
            }
        }
        return null;
    }

    @Nullable
    public static Region of(Entity entity) {
        // Only the dream dimension has regions.
        if (entity.m_9236_().m_46472_() != DreamDimensions.DREAM_REALM) {
            return null;
        }
        return at(entity.m_20185_(), entity.m_20189_());
    }

    @Nullable
    public static Region byId(@Nullable ResourceLocation id) {
        if (id == null) {
            return null;
        }
        for (Region r : ALL) {
            if (r.id().equals(id)) {
                return r;
            }
        }
        return null;
    }

    /** A region's gate by id, without touching the world; null if there is none. */
    @Nullable
    public static Waygate gate(Region region, String id) {
        for (Waygate g : region.waygates()) {
            if (g.id().equals(id)) {
                return g;
            }
        }
        return null;
    }

    /** Build around a position, there and then. */
    public static void buildNow(ServerLevel dream, double x, double z, int radius) {
        for (Region r : ALL) {
            // Only regions near the position are loaded and built.
            if (r.near(x, z, radius)) {
                RegionWorld.get(dream, r).buildNow(dream, x, z, radius);
            }
        }
    }

    // --- the per-tick work ----------------------------------------------

    public static void tick(MinecraftServer server) {
        ServerLevel dream = server.m_129880_(DreamDimensions.DREAM_REALM);
        // Null when the dream dimension is not present on this server.
        if (dream == null) {
            return;
        }
        List<ServerPlayer> players = dream.m_6907_();
        if (players.isEmpty()) {
            // The tick is still closed in DreamPerf, so per-tick figures stay in step.
            DreamPerf.endTick();
            return;
        }

        // Only regions someone is near get considered at all.
        long start = System.nanoTime();
        // Timing starts before planning, so planning counts against the build budget.
        int radius = DreamConfig.BUILD_RADIUS.get();
        // Between plans, worlds keep working through the queue from the last plan.
        boolean plan = server.m_129921_() % PLAN_EVERY == 0;
        List<RegionWorld> busy = new ArrayList<>(ALL.size());
        for (Region r : ALL) {
            List<ServerPlayer> near = new ArrayList<>(players.size());
            for (ServerPlayer p : players) {
                if (r.near(p.m_20185_(), p.m_20189_(), radius)) {
                    near.add(p);
                }
            }
            if (near.isEmpty()) {
                continue;
            }
            RegionWorld w = RegionWorld.get(dream, r);
            if (plan) {
                w.plan(near, radius);
            }
            if (w.hasWork()) {
                busy.add(w);
            }
        }

        // Config milliseconds to nanoseconds: 2.5 ms gives 2,500,000.
        long budget = (long) (DreamConfig.BUILD_BUDGET_MS.get() * 1_000_000L);
        int maxRows = DreamConfig.BUILD_ROWS_PER_TICK.get();

        // Interleave by row rather than finishing one region first, so several
        // busy regions each make progress on the same tick.
        Map<RegionWorld, RegionBuilder> builders = new IdentityHashMap<>();
        int rows = 0;
        while (!busy.isEmpty() && rows < maxRows) {
            for (int i = 0; i < busy.size(); i++) {
                RegionWorld w = busy.get(i);
                // One builder per world per tick, reused for every row it builds this tick.
                RegionBuilder b = builders.computeIfAbsent(w, k -> k.region().builder(dream, k));
                if (!w.step(b) || !w.hasWork()) {
                    // i-- so the entry that moves into this slot is not skipped.
                    busy.remove(i--);
                }
                // Checked after each row, so a tick with work always builds at least one row and
                // can run one row over the budget.
                if (++rows >= maxRows || System.nanoTime() - start > budget) {
                    DreamPerf.add(DreamPerf.Part.BUILD, System.nanoTime() - start);
                    DreamPerf.rows(rows);
                    DreamPerf.endTick();
                    return;
                }
            }
        }
        DreamPerf.add(DreamPerf.Part.BUILD, System.nanoTime() - start);
        DreamPerf.rows(rows);
        DreamPerf.endTick();
    }

    /**
     * The per-player half of the tick: region changes, waygates, hazards and
     * per-second work while on a trip, and the slower upkeep and spawning.
     */
    public static void playerTick(ServerPlayer sp, DreamState st, boolean onTrip) {
        long t0 = System.nanoTime();

        // Settled first, so the position read below is current.
        DreamTravel.settle(sp);

        Region region = at(sp.m_20185_(), sp.m_20189_());
        // put returns the previous region; leaving every region removes the entry.
        Region last = region == null ? LAST.remove(sp.m_20148_()) : LAST.put(sp.m_20148_(), region);
        if (last != null && last != region) {
            for (RegionHazard h : last.hazards()) {
                h.forget(sp);
            }
        }
        if (region == null) {
            return;
        }

        // After a gate move the rest of this tick would act on the region the player has just
        // left.
        if (gates(sp, region)) {
            return;
        }

        // Hazards and the per-second work only run on a trip; the upkeep
        // below runs for whoever is standing in the region.
        if (onTrip) {
            for (RegionHazard h : region.hazards()) {
                h.tick(sp, region);
            }
            // Once every 20 ticks: once a second at the normal tick rate.
            if (sp.f_19797_ % 20 == 0) {
                region.secondTick(sp, st);
                RegionBosses.tick(sp, st, region);
            }
        }
        long t1 = System.nanoTime();
        DreamPerf.add(DreamPerf.Part.PLAYERS, t1 - t0);

        // Upkeep and spawning run for anyone in the region, on a trip or not. They are timed as
        // SPAWN.
        if (sp.f_19797_ % GATE_CHECK_EVERY == 0) {
            region.upkeep(sp.m_284548_());
            LootCaches.tick(sp, region);
            Citadels.tick(sp, region);
            RuinsOfHope.tick(sp, region);
            RegionSpawner.tick(sp, region);
            DreamPerf.add(DreamPerf.Part.SPAWN, System.nanoTime() - t1);
        }
    }

    // --- gates ----------------------------------------------------------

    /**
     * @return true when the player was carried out of the region
     */
    private static boolean gates(ServerPlayer sp, Region region) {
        List<Waygate> gates = region.waygates();
        if (gates.isEmpty()) {
            return false;
        }
        for (Waygate g : gates) {
            // Only the first gate touched is used this tick.
            if (g.touches(sp.m_20191_())) {
                DreamTravel.enter(sp, region, g);
                // Only report a move when the player really left the region.
                return at(sp.m_20185_(), sp.m_20189_()) != region;
            }
        }

        // Healing is checked only every 40 ticks of each player.
        if (sp.f_19797_ % GATE_CHECK_EVERY != 0) {
            return false;
        }
        for (Waygate g : gates) {
            // Squared distance to the portal block's centre, within 48 blocks: 48 * 48 = 2304.
            if (g.portal().m_203193_(sp.m_20182_()) <= 48 * 48) {
                heal(sp.m_284548_(), region, g, false);
            }
        }
        return false;
    }

    /** Whether this gate's patch of the region exists in the dream yet. */
    public static boolean gateBuilt(ServerLevel dream, Region region, Waygate g) {
        RegionWorld w = RegionWorld.get(dream, region);
        int px = g.portal().m_123341_();
        int pz = g.portal().m_123343_();
        // The four corners lie four blocks out diagonally and can fall in up to four tiles. All
        // must be built before the gate is touched.
        return w.isBuiltAt(px - 4, pz - 4) && w.isBuiltAt(px + 4, pz - 4)
                && w.isBuiltAt(px - 4, pz + 4) && w.isBuiltAt(px + 4, pz + 4);
    }

    /** How many of the gate's opening positions still hold a waygate block. */
    public static int gateBlocks(ServerLevel dream, Waygate g) {
        int n = 0;
        for (BlockPos p : g.opening()) {
            if (dream.m_8055_(p).m_60713_(DreamRegistry.WAYGATE.get())) {
                n++;
            }
        }
        return n;
    }

    /**
     * Rebuild a gate if the patch of the region it sits in has been built.
     * Unforced, an intact gate is left alone and a gate is rebuilt at most
     * once every 1200 ticks.
     *
     * @param force rebuild even when intact, and ignore the cooldown
     * @return whether the gate was rebuilt
     */
    public static boolean heal(ServerLevel dream, Region region, Waygate g, boolean force) {
        if (!gateBuilt(dream, region, g)) {
            return false;
        }
        int have = gateBlocks(dream, g);
        int want = g.opening().size();
        if (have == want && !force) {
            return false; // intact
        }
        // Game time, so the 1200-tick cooldown is a minute at 20 ticks a second.
        long now = dream.m_46467_();
        if (!force) {
            Long last = HEALED.get(g.key(region));
            if (last != null && now - last < 1200) {
                return false;
            }
        }
        // Recorded for forced heals too, so a forced heal also starts the cooldown. The map is not
        // saved, so cooldowns reset on restart.
        HEALED.put(g.key(region), now);
        region.builder(dream, RegionWorld.get(dream, region)).rebuildGate(g);
        // A forced rebuild of an intact gate is not logged.
        if (have != want) {
            TalnoLix.LOGGER.warn("Rebuilt the waygate {} at {}: {} of its {} opening blocks were missing",
                    g.key(region), g.portal().m_123344_(), want - have, want);
        }
        return true;
    }

    public static void forget(ServerPlayer sp) {
        // Same cleanup as a region change, for a player who is no longer ticked.
        Region last = LAST.remove(sp.m_20148_());
        if (last != null) {
            for (RegionHazard h : last.hazards()) {
                h.forget(sp);
            }
        }
    }
}
