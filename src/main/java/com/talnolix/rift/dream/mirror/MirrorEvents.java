package com.talnolix.rift.dream.mirror;

import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.DreamRealm;
import com.talnolix.rift.dream.court.CourtTrip;
import com.talnolix.rift.dream.front.FrontRegion;
import com.talnolix.rift.dream.front.FrontRules;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The Mirror gate: raises the camps in the Nether and the End and sends players who step into a
 *  camp's gate into the dream realm. */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class MirrorEvents {

    /**
     * Game time at which each player was last seen in the dream realm, refreshed every fifth tick
     * while they stay there.
     */
    private static final Map<UUID, Long> LAST_DREAM = new HashMap<>();
    /**
     * Game time of each player's last crossing in either direction; shared by enter and leave so
     * one crossing blocks the other for a while.
     */
    private static final Map<UUID, Long> LAST_TRIP = new HashMap<>();

    private MirrorEvents() {}

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer srv = e.getServer();
        // The work runs only on every fifth server tick.
        if (srv.m_129921_() % 5 != 0) return;
        // All cooldowns use this one clock, so times stored for players in different dimensions
        // stay comparable.
        long now = srv.m_129783_().m_46467_();
        MirrorWorld w = null; // fetched lazily, only once a player is near a camp
        for (ServerPlayer p : srv.m_6846_().m_11314_()) {
            if (p.m_9236_().m_46472_() == DreamDimensions.DREAM_REALM) {
                LAST_DREAM.put(p.m_20148_(), now);
                continue;
            }
            boolean nether = p.m_9236_().m_46472_() == Level.f_46429_;
            boolean end = p.m_9236_().m_46472_() == Level.f_46430_;
            if (!nether && !end) continue;
            if (p.m_5833_()) continue;
            ServerLevel level = (ServerLevel) p.m_9236_();
            // The centre comes from the seed of the level returned by m_129783_, so it is fixed
            // for the world and the same for every player.
            BlockPos c = MirrorSite.pos(srv.m_129783_().m_7328_(), nether);
            double dx = p.m_20185_() - c.m_123341_(), dz = p.m_20189_() - c.m_123343_();
            double flat2 = dx * dx + dz * dz;
            // Compared squared to avoid a square root: players farther than 80 blocks on the flat
            // plane are skipped.
            if (flat2 > 80.0 * 80.0) continue;
            if (w == null) w = MirrorWorld.get(srv);
            // the camp is raised once, by the first player near its site once the area is loaded
            if (nether ? !w.netherBuilt : !w.endBuilt) {
                // The camp is built only once all four corner chunks are loaded; otherwise the
                // build waits for a later tick.
                if (!MirrorSite.loaded(level, c)) continue;
                MirrorSite.build(level, c, nether);
                if (nether) w.netherBuilt = true; else w.endBuilt = true;
                // Marks the saved data dirty so the built flag is written out and the camp is not
                // raised again after a restart.
                w.m_77762_();
            }
            // Checked only every fifth tick, so a tick count divisible by ten is every other check.
            if (flat2 < 48.0 * 48.0 && srv.m_129921_() % 10 == 0) {
                level.m_8767_(ParticleTypes.f_123789_, c.m_123341_() + 0.5, c.m_123342_() + 3.0, c.m_123343_() + 0.5,
                        6, 3.0, 2.0, 3.0, 0.05);
            }
            // particles at the mirror for players close to it
            if (p.m_20275_(c.m_123341_(), c.m_123342_() + 2, c.m_123343_() - 6) < 20.0 * 20.0 && srv.m_129921_() % 10 == 0) {
                BlockPos mp = MirrorSite.mirrorPos(c);
                level.m_8767_(ParticleTypes.f_123810_, mp.m_123341_() + 0.5, mp.m_123342_() + 0.3, mp.m_123343_() + 0.5,
                        6, 0.6, 1.0, 0.1, 0.02);
            }
            if (!p.m_20191_().m_82381_(MirrorSite.box(c))) continue;
            // A player who was in the dream realm within the last 120 ticks is not sent back in,
            // so coming out on the gate does not bounce them straight back.
            if (now - LAST_DREAM.getOrDefault(p.m_20148_(), -1000L) < 120) continue;
            // The -1000 default lets a player with no record pass both cooldowns.
            if (now - LAST_TRIP.getOrDefault(p.m_20148_(), -1000L) < 60) continue;
            // The time is recorded before enter, so a refused or failed entry still starts the
            // 60-tick cooldown.
            LAST_TRIP.put(p.m_20148_(), now);
            enter(p);
        }
    }

    private static void enter(ServerPlayer p) {
        if (!FrontRules.mayEnter(p, FrontRegion.MIRROR)) return;
        // The court trip is cleared before beginTrip is checked, so it is cleared even when the
        // gate refuses.
        CourtTrip.clear(p);
        if (!DreamRealm.beginTrip(p)) {
            p.m_5661_(Component.m_237115_("ssriftbound.mirror.gate.refused").m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        DreamRealm.travel(p, FrontRegion.MIRROR, FrontRegion.MIRROR.arrival(), FrontRegion.MIRROR.arrivalYaw());
    }

    /** Sends the player back out of the dream realm, with a short cooldown between crossings. */
    public static void leave(ServerPlayer p) {
        long now = p.m_9236_().m_46467_();
        // The cooldown here is 40 ticks, shorter than the 60 on the way in.
        if (now - LAST_TRIP.getOrDefault(p.m_20148_(), -1000L) < 40) return;
        LAST_TRIP.put(p.m_20148_(), now);
        if (!DreamRealm.leave(p))
            p.m_5661_(Component.m_237115_("ssriftbound.mirror.gate.stuck").m_130940_(ChatFormatting.GRAY), true);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // Both maps are static and outlive a world, so they are emptied when the server stops.
        LAST_DREAM.clear();
        LAST_TRIP.clear();
    }
}
