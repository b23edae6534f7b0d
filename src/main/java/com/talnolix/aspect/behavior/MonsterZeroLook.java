package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Buffs;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.MonsterZeroLookPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Sends each player's Monster Zero look state to the player and to everyone
 * tracking them, so clients know how to show the transformation. Positions come
 * from normal entity tracking; this only tells clients WHAT they're looking at.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class MonsterZeroLook {

    // State bits, sent whole so a single update keeps everything coherent.
    public static final int FLYING = 1;
    /**
     * Each flag is a distinct power of two, so several can be OR-ed into one int.
     */
    public static final int BEAMS = 2;
    public static final int CROWN = 4;
    public static final int BICKER = 8;
    /** Currently fighting. */
    public static final int FIGHT = 16;
    /** Bite buff active. */
    public static final int BITE = 32;

    /** Last state sent for each player: ≥0 = look (flag bits), -1 = not
     * transformed. */
    private static final Map<UUID, Integer> SENT = new HashMap<>();

    private MonsterZeroLook() {}

    /** -1: not transformed; otherwise the look bits. */
    private static int state(ServerPlayer sp) {
        if (!MonsterZero.is(sp)) return -1;
        int flags = 0;
        if (Buffs.active(sp, "monster_zero_wings")) flags |= FLYING;
        if (Buffs.active(sp, "monster_zero_beams")) flags |= BEAMS;
        if (Buffs.active(sp, "monster_zero_crown")) flags |= CROWN;
        // BICKER depends on a threshold, not a buff: it is set once discord reaches the flaw
        // value, 60 by default.
        if (MonsterZero.discord(sp) >= MonsterZero.flaw().getFloat("bicker", 60.0F)) flags |= BICKER;
        if (MonsterZero.fighting(sp)) flags |= FIGHT;
        if (Buffs.active(sp, "monster_zero_bite")) flags |= BITE;
        return flags;
    }

    private static MonsterZeroLookPacket packet(ServerPlayer sp, int state) {
        // The sign of the state carries the transformed flag; -1 is clamped to 0 bits so the
        // packet never carries negative flags.
        return new MonsterZeroLookPacket(sp.m_19879_(), state >= 0, Math.max(0, state));
    }

    /**
     * Compares each player's state with the last one sent, every quarter second;
     * the send only happens on a real change. Also lands a player who is no
     * longer transformed but still has the flight flag set.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        // Runs on one tick in five, offset by 3, about four times a second.
        if (!(e.player instanceof ServerPlayer sp) || sp.f_19797_ % 5 != 3) return;

        int now = state(sp);
        // Landing is checked before the change test, so it still happens when the sent state has
        // not changed.
        if (now < 0 && MonsterZero.persisted(sp).m_128471_("shadowslave_monster_zero_flight"))
            MonsterZero.land(sp); // no longer transformed: end the flight
        Integer last = SENT.get(sp.m_20148_());
        // Integer is unboxed here; last is known to be non-null, so the comparison is by value.
        if (last != null && last == now) return; // nothing changed: no traffic

        // A fresh record that starts "not transformed" is no news — nobody needs to hear.
        if (last == null && now < 0) {
            // The record is stored anyway, so a later change to transformed is compared against it
            // and sent.
            SENT.put(sp.m_20148_(), now);
            return;
        }
        SENT.put(sp.m_20148_(), now);
        // Reaches the player and everyone currently tracking them.
        ModNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp), packet(sp, now));
    }

    /** A player who starts tracking a transformed player gets the current look
     * right away. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking e) {
        if (!(e.getTarget() instanceof ServerPlayer target)) return;
        if (!(e.getEntity() instanceof ServerPlayer viewer)) return;
        int now = state(target);
        // Untransformed targets need no packet, since the viewer's client has no look state for
        // them.
        if (now < 0) return;
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> viewer), packet(target, now));
    }

    /** A fresh life (or a fresh dimension) forgets the record outright, so the
     * next transformed state is sent again even if it matches the last one. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        // Without this, a state equal to the pre-death record would be suppressed and the
        // respawned client would never get it.
        SENT.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        SENT.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Keeps SENT from holding players who are no longer online.
        SENT.remove(e.getEntity().m_20148_());
    }
}
