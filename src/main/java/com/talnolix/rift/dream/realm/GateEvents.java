package com.talnolix.rift.dream.realm;

import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.DreamRealm;
import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.dream.court.CourtTrip;
import com.talnolix.rift.dream.front.FrontRules;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Builds the realm gates near players, moves them every cycle, and sends a
 * player who steps into an open gate into the dream region it leads to.
 * Leaving goes through {@link #leave(ServerPlayer)}.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class GateEvents {

    /** player uuid -> game time the player was last seen in the dream realm. */
    private static final Map<UUID, Long> LAST_DREAM = new HashMap<>();
    /** player uuid -> game time of the last gate entry or exit (anti-flicker). */
    private static final Map<UUID, Long> LAST_TRIP = new HashMap<>();

    private GateEvents() {}

    /** Which cycle the world is in now (game days, config length). */
    private static int cycle(MinecraftServer srv) {
        // Integer division of the game time by the cycle length in ticks. With 3 days per cycle,
        // 72000 ticks make one cycle, so game time 150000 falls in cycle 2. The length is cast to
        // long before multiplying so a large day count cannot overflow int.
        return (int) (srv.m_129783_().m_46467_()
                / ((long) RiftConfig.REALM_GATE_MOVE_DAYS.get() * 24000L));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer srv = e.getServer();
        // The per-player checks run only every fifth server tick.
        if (srv.m_129921_() % 5 != 0) return;
        long now = srv.m_129783_().m_46467_();
        long seed = srv.m_129783_().m_7328_();
        int cyc = cycle(srv);
        GateWorld w = GateWorld.get(srv);
        // The rotation runs at most once per new cycle, before any site is built, so the old sites
        // are queued before the build step below marks the new cycle as built.
        if (w.lastCycle != cyc) rotate(srv, w, cyc, seed);

        for (ServerPlayer p : srv.m_6846_().m_11314_()) {
            // Time in the dream realm is stamped here, and near() reads it to keep a returning
            // player from going straight back through a gate for 120 ticks.
            if (p.m_9236_().m_46472_() == DreamDimensions.DREAM_REALM) {
                LAST_DREAM.put(p.m_20148_(), now);
                continue;
            }
            if (p.m_5833_()) continue;
            ServerLevel level = (ServerLevel) p.m_9236_();
            for (RealmGate g : RealmGate.values()) {
                if (g.dim != level.m_46472_()) continue;
                BlockPos col = g.columnFor(srv.m_129783_(), seed, cyc);
                double dx = p.m_20185_() - col.m_123341_(), dz = p.m_20189_() - col.m_123343_();
                // 6400 is 80 squared, so sites are built and checked only for players within 80
                // blocks horizontally.
                if (dx * dx + dz * dz > 6400.0) continue;
                // The site is built once a player is near it and its chunk
                // is loaded; the placed floor is the gate's door point.
                int i = g.ordinal();
                // builtCycle records which cycle a site was built for, so each gate is built at
                // most once per cycle, and only after its chunk is loaded.
                if (w.builtCycle[i] != cyc && GateSite.loaded(level, col.m_123341_(), col.m_123343_())) {
                    int y = GateSite.floorY(level, g, seed, cyc, col.m_123341_(), col.m_123343_());
                    BlockPos c = new BlockPos(col.m_123341_(), y, col.m_123343_());
                    GateSite.build(level, g, c);
                    w.builtCycle[i] = cyc;
                    w.built[i] = c;
                    w.m_77762_();
                }
                // Both checks are needed because a failed build, or a rotation, leaves built
                // pointing at an older site.
                if (w.builtCycle[i] == cyc && w.built[i] != null)
                    near(srv, p, level, g, w.built[i], dx * dx + dz * dz, now);
            }
            // Gates rotated away: demolish the old sites once a player is near and their chunk is loaded.
            Iterator<int[]> it = w.stale.iterator();
            // Each stale entry is {gate ordinal, x, y, z}. It is dropped only after demolish runs,
            // so sites near no player stay queued across ticks and restarts.
            while (it.hasNext()) {
                int[] a = it.next();
                RealmGate g = RealmGate.values()[a[0]];
                if (g.dim != level.m_46472_()) continue;
                double dx = p.m_20185_() - a[1], dz = p.m_20189_() - a[3];
                if (dx * dx + dz * dz > 6400.0) continue;
                if (!GateSite.loaded(level, a[1], a[3])) continue;
                GateSite.demolish(level, g, new BlockPos(a[1], a[2], a[3]));
                it.remove();
                w.m_77762_();
            }
        }
    }

    private static void near(MinecraftServer srv, ServerPlayer p, ServerLevel level, RealmGate g,
                             BlockPos c, double flat2, long now) {
        // Sealed gates give off extra particles within 48 blocks.
        if (g.sealed && flat2 < 48.0 * 48.0 && srv.m_129921_() % 10 == 0)
            level.m_8767_(ParticleTypes.f_123789_, c.m_123341_() + 0.5, c.m_123342_() + 3, c.m_123343_() + 0.5,
                    6, 3.0, 2.0, 3.0, 0.05);
        // Particles at the site's alcove when the player is close to it.
        if (p.m_20275_(c.m_123341_(), c.m_123342_() + 2, c.m_123343_() - 6) < 400.0
                && srv.m_129921_() % 10 == 0) {
            BlockPos a = GateSite.alcove(c);
            level.m_8767_(ParticleTypes.f_123810_, a.m_123341_() + 0.5,
                    a.m_123342_() + 0.3, a.m_123343_() + 0.5, 6, 0.6, 1.0, 0.1, 0.02);
        }
        AABB box = GateSite.box(c);
        if (!p.m_20191_().m_82381_(box)) return;
        // Entry is refused for 120 ticks after the player was last in the dream realm and for 60
        // ticks after the last trip. The default of -1000 lets a player with no record pass both
        // checks.
        if (now - LAST_DREAM.getOrDefault(p.m_20148_(), -1000L) < 120
                || now - LAST_TRIP.getOrDefault(p.m_20148_(), -1000L) < 60) return;
        if (!g.isOpen(level)) {
            // The message is shown only every 40 ticks so that standing in a closed gate does not
            // spam the action bar.
            if (srv.m_129921_() % 40 == 0)
                p.m_5661_(Component.m_237115_("ssriftbound.gate.vesper.day")
                        .m_130940_(ChatFormatting.DARK_RED), true);
            return;
        }
        // The trip is stamped before enter() runs, so a refused entry also waits out the 60-tick
        // gap.
        LAST_TRIP.put(p.m_20148_(), now);
        enter(p, g);
    }

    /** New cycle: queue the old sites for demolition and tell the players
     *  where their gates settled. */
    private static void rotate(MinecraftServer srv, GateWorld w, int cyc, long seed) {
        // A negative lastCycle means no cycle has been recorded yet. In that case the first
        // rotation queues sites but announces nothing.
        boolean announce = w.lastCycle >= 0;
        for (RealmGate g : RealmGate.values()) {
            int i = g.ordinal();
            // Only sites built in an earlier cycle are queued. Setting builtCycle to -1 marks the
            // gate as needing a new build this cycle.
            if (w.builtCycle[i] < 0 || w.builtCycle[i] == cyc || w.built[i] == null) continue;
            w.stale.add(new int[]{i, w.built[i].m_123341_(), w.built[i].m_123342_(), w.built[i].m_123343_()});
            w.builtCycle[i] = -1;
        }
        w.lastCycle = cyc;
        w.m_77762_();
        if (!announce) return;
        for (ServerPlayer p : srv.m_6846_().m_11314_())
            hints(srv, p, cyc, seed, "ssriftbound.gate.moved");
    }

    /** Tell the player where each gate whose front they hold lies this cycle. */
    private static void hints(MinecraftServer srv, ServerPlayer p, int cyc,
                              long seed, String header) {
        boolean first = true;
        for (RealmGate g : RealmGate.values()) {
            if (!FrontRules.hasRank(p, g.region)) continue;
            // The header is sent only if the player holds the rank for at least one gate, so
            // players with none get no message.
            if (first) {
                p.m_213846_(Component.m_237115_(header)
                        .m_130940_(ChatFormatting.AQUA));
                first = false;
            }
            // The whereabouts are an estimate rounded to the gate's grid,
            // so the walker has to search, not copy.
            var c = g.columnFor(srv.m_129783_(), seed, cyc);
            // The column is rounded to the nearest multiple of the gate's round value. For
            // example, with round 100, x = 1234 shows as 1200.
            long x = (Math.round((double) c.m_123341_() / g.round)) * g.round;
            long z = (Math.round((double) c.m_123343_() / g.round)) * g.round;
            p.m_213846_(Component.m_237110_("ssriftbound.gate.hint." + g.key, x, z)
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || p.m_20194_() == null) return;
        hints(p.m_20194_(), p, cycle(p.m_20194_()),
                p.m_20194_().m_129783_().m_7328_(), "ssriftbound.gate.login");
    }

    /** Through the door: check the standing, clear any court trip, and hand
     *  the player over to the gate's region. */
    private static void enter(ServerPlayer p, RealmGate g) {
        // A refusal from mayEnter returns before the court trip is cleared, so nothing changes for
        // the player.
        if (!FrontRules.mayEnter(p, g.region)) return;
        CourtTrip.clear(p);
        if (!DreamRealm.beginTrip(p)) {
            p.m_5661_(Component.m_237115_("ssriftbound.gate.refused")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        DreamRealm.travel(p, g.region, g.region.arrival(), g.region.arrivalYaw());
    }

    /** The exit half of the portal. */
    public static void leave(ServerPlayer p) {
        long now = p.m_9236_().m_46467_();
        // A 40-tick guard against leaving again right after an entry or exit. This shares
        // LAST_TRIP with entry.
        if (now - LAST_TRIP.getOrDefault(p.m_20148_(), -1000L) < 40) return;
        LAST_TRIP.put(p.m_20148_(), now);
        if (!DreamRealm.leave(p)) {
            p.m_5661_(Component.m_237115_("ssriftbound.gate.stuck")
                    .m_130940_(ChatFormatting.GRAY), true);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // The maps are kept only in memory, so they are cleared when the server stops to avoid
        // carrying stale times into the next world.
        LAST_DREAM.clear();
        LAST_TRIP.clear();
    }
}
