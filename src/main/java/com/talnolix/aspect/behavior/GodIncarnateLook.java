/*
 * Keeps every client's picture of each player's god-incarnate look in step with the server. Once
 * per 20 ticks, in the END phase, the player tick packs the player's form and glow into one int.
 * It compares that int with the value last sent for the player's UUID in SENT and broadcasts a
 * packet to the player and everyone tracking them only when the value changes. A viewer who starts
 * tracking an incarnate player is sent that player's current state directly. Respawn, dimension
 * change and logout drop the cached value, so the next throttled tick decides again whether to
 * send.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.network.GodIncarnateLookPacket;
import com.talnolix.network.ModNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "shadowslave")
public final class GodIncarnateLook {

    private static final Map<UUID, Integer> SENT = new HashMap<>();

    private GodIncarnateLook() {
    }

    // Packs form (tens) and glow level (units) into one int; -1 when not incarnate.
    private static int state(ServerPlayer sp) {
        if (!GodIncarnate.is(sp)) {
            return -1;
        }
        int form = Math.max(0, Math.min(4, GodIncarnate.stage(sp)));
        float heat = GodIncarnate.heat(sp);
        float warn = GodIncarnate.flaw().getFloat("warn", 75F);
        // Form is clamped to 0..4, so the tens digit never spills over and the largest value is
        // 42; for example stage 3 with heat 60 and warn 75 gives glow 1 and state 31.
        int glow = heat >= warn ? 2 : heat >= 50F ? 1 : 0;
        return form * 10 + glow;
    }

    private static GodIncarnateLookPacket packet(ServerPlayer sp, int state) {
        // Splits the packed value back apart: 31 becomes form 3 and glow 1, while any negative
        // value becomes an inactive packet with zero fields.
        return state < 0
                ? new GodIncarnateLookPacket(sp.m_19879_(), false, 0, 0)
                : new GodIncarnateLookPacket(sp.m_19879_(), true, state / 10, state % 10);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer sp)) {
            return;
        }
        if (sp.f_19797_ % 20 != 7) {
            return;
        }

        int now = state(sp);
        Integer last = SENT.get(sp.m_20148_());
        // An unchanged state sends nothing, which keeps traffic to changes only.
        if (last != null && last == now) {
            return;
        }
        // The first check of a player who is not incarnate only records -1, so no "off" packet
        // goes out for players who never showed the look.
        if (last == null && now < 0) {
            SENT.put(sp.m_20148_(), now);
            return;
        }
        SENT.put(sp.m_20148_(), now);
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp), packet(sp, now));
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking e) {
        if (!(e.getTarget() instanceof ServerPlayer target) || !(e.getEntity() instanceof ServerPlayer viewer)) {
            return;
        }
        int now = state(target);
        // New viewers of a player who is not incarnate get nothing; the client is left at its
        // default.
        if (now < 0) {
            return;
        }
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), packet(target, now));
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        // With the entry gone, the next throttled tick is a first check again: an incarnate player
        // is resent to all trackers, and one who is not is recorded silently.
        SENT.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        SENT.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        SENT.remove(e.getEntity().m_20148_());
    }
}
