/*
 * Hooks the gate into Forge events: it registers three command trees, polls the gate each server
 * tick, greets players who log in while the gate is open, and cancels wild CinderMonster spawns
 * outside the Cinder region. The tick handler compares ReliquaryGate.isOpen with the wasOpen flag
 * stored in ReliquaryData, so a broadcast goes out only when the state changes. It also uses the
 * warned flag so the closing warning fires once per open window.
 */
package com.talnolix.rift.dream;

import com.talnolix.dream.DreamRealm;
import com.talnolix.dream.region.Regions;
import com.talnolix.rift.dream.realm.GateLocator;
import com.talnolix.rift.entity.CinderMonster;
import com.talnolix.rift.monarch.MonarchCommand;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Gate bookkeeping: edge detection, open/closing/closed broadcasts, login announce. */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class GateEvents {

    /** "gate is closing" warning threshold, ticks before close (5 min). */
    private static final long WARN_TICKS = 6000L;

    private GateEvents() {
    }

    @SubscribeEvent
    public static void commands(final RegisterCommandsEvent e) {
        ReliquaryCommand.register(e.getDispatcher());
        MonarchCommand.register(e.getDispatcher());
        GateLocator.register(e.getDispatcher());
    }

    @SubscribeEvent
    public static void serverTick(final TickEvent.ServerTickEvent e) {
        // ServerTickEvent fires in both phases, and acting only in END keeps the check from
        // running twice per tick.
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer server = e.getServer();
        // The check runs only when m_129921_ is a multiple of 20, so a state change is noticed at
        // the next such pass rather than at once.
        if (server.m_129921_() % 20 != 0) return;
        // ReliquaryData.get and ReliquaryGate.now both dereference m_129783_ of the server, so a
        // null here must stop the pass.
        if (server.m_129783_() == null) return;

        boolean open = ReliquaryGate.isOpen(server);
        ReliquaryData d = ReliquaryData.get(server);

        // On a change the new state is stored, warned is cleared so the next window can warn
        // again, the data is marked with m_77762_, and 0 (opened) or 2 (closed) is broadcast;
        // returning skips the warning check in that same pass.
        if (open != d.wasOpen) {
            d.wasOpen = open;
            d.warned = false;
            d.m_77762_();
            ReliquaryGate.broadcast(server, open ? 0 : 2);
            return;
        }
        // With WARN_TICKS at 6000, a window first seen with 5,990 ticks left gets kind 1 once, and
        // warned then stays true until the next edge.
        if (open && !d.warned && ReliquaryGate.ticksOpenLeft(server) <= WARN_TICKS) {
            d.warned = true;
            d.m_77762_();
            ReliquaryGate.broadcast(server, 1);
        }
    }

    /** Tell a player whenever they log into an open gate. */
    @SubscribeEvent
    public static void login(final PlayerEvent.PlayerLoggedInEvent e) {
        // Only the open state is announced at login; a closed gate sends nothing.
        if (e.getEntity() instanceof ServerPlayer p && p.m_20194_() != null
                && ReliquaryGate.isOpen(p.m_20194_())) {
            ReliquaryGate.announce(p, 0);
        }
    }

    /**
     * Natural, chunk-generation, structure, patrol and reinforcement spawns of cinder monsters are
     * cancelled unless they happen inside the Cinder region of the dream realm.
     */
    @SubscribeEvent
    public static void restrictSpawns(final MobSpawnEvent.FinalizeSpawn e) {
        if (!(e.getEntity() instanceof CinderMonster)) return;
        MobSpawnType t = e.getSpawnType();
        boolean wild = t == MobSpawnType.NATURAL
                || t == MobSpawnType.CHUNK_GENERATION
                || t == MobSpawnType.STRUCTURE
                || t == MobSpawnType.PATROL
                || t == MobSpawnType.REINFORCEMENT;
        // Spawn types not in the list, such as spawner or command spawns, are left alone wherever
        // they happen.
        if (!wild) return;
        // Both must hold: the entity is in the dream realm and Regions.at for the spawn's x and z
        // returns the same instance as CinderRegion.INSTANCE.
        boolean home = DreamRealm.isInDream(e.getEntity())
                && Regions.at(e.getX(), e.getZ())
                   == CinderRegion.INSTANCE;
        if (!home) e.setSpawnCancelled(true);
    }
}
