package com.talnolix.waypoint;

import com.talnolix.network.ModNetwork;
import com.talnolix.network.WaypointPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side waypoint markers sent to individual players. This class tracks what it last
 * sent per player and marker id, so callers may pass the same destination every tick and only the
 * real edits and removals cost a packet.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class Waypoints {
    /** What was last sent for one marker. */
    private record Sent(ResourceKey<Level> dim, BlockPos pos, String label, int color) {}

    /**
     * Cache of what each client was last sent; entries live until logout, so a client that loses
     * its markers otherwise will not be re-sent unchanged ones.
     */
    private static final Map<UUID, Map<String, Sent>> SENT = new HashMap<>();

    /**
     * Create, move or re-label a player's marker; {@code pos == null} removes it. Idempotent
     * per call — an unchanged marker is not re-sent.
     */
    public static void set(ServerPlayer sp, String id, ResourceKey<Level> dim, @Nullable BlockPos pos, String label, int color) {
        Map<String, Sent> mine = SENT.computeIfAbsent(sp.m_20148_(), k -> new HashMap<>());
        if (pos == null) {
            // Hide is sent only for a marker this cache knows, so clearing an unknown id costs no
            // packet.
            if (mine.remove(id) != null) {
                ModNetwork.sendToPlayer(WaypointPacket.hide(id), sp);
            }
            return;
        }
        // The position is stored immutable so a caller mutating its BlockPos later cannot make the
        // cache differ from what was sent.
        Sent now = new Sent(dim, pos.m_7949_(), label, color);
        if (now.equals(mine.get(id))) {
            return; // already shown exactly like this; nothing to send
        }
        mine.put(id, now);
        ModNetwork.sendToPlayer(new WaypointPacket(id, true, dim.m_135782_(), now.pos(), label, color), sp);
    }

    /** Remove a player's marker (the waypoint disappears from their client). */
    public static void clear(ServerPlayer sp, String id) {
        set(sp, id, Level.f_46428_, null, "", 0);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SENT.remove(event.getEntity().m_20148_());
    }

    private Waypoints() {
    }
}
