package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Transformations;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.MothLookPacket;
import com.talnolix.network.MothStatePacket;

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
 * Syncs the moth aspects' body look to the player and everyone tracking them, and the
 * HUD state to the player alone. The look is the aspect (1 Earthwarden, 2 Radiant
 * Queen) above the low byte of flag bits, or -1 when no look is shown:
 *   1 FLYING   2 PRISM   4 DAWN   8 TORN   16 WRAPPED
 * The HUD state also uses HUD_BONDED and HUD_PULLED.
 *
 * Checked every 5 ticks and sent only on change, plus a catch-up when tracking starts.
 * Logout, respawn and dimension change clear what was sent.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class MothLook {

	public static final int FLYING = 1, PRISM = 2, DAWN = 4, TORN = 8, WRAPPED = 16;
	public static final int HUD_BONDED = 32, HUD_PULLED = 64;

	private static final Map<UUID, Long> SENT_LOOK = new HashMap<>();
	private static final Map<UUID, MothStatePacket> SENT_STATE = new HashMap<>();

	private MothLook() {}

	/**
	 * The aspect id is shifted into bits 8 and up and the flags sit in the low byte. For example,
	 * a flying Radiant Queen with dawn gives 0x200|1|4 = 0x205. -1 means no look.
	 */
	private static long look(ServerPlayer sp) {
		if (Earthwarden.is(sp)) {
			// only the imago shows a look, and not while cocooned or swarming
			if (!Earthwarden.imago(sp) || Earthwarden.cocooned(sp) || Buffs.active(sp, "earthwarden_swarm")) return -1L;
			int f = 0;
			if (sp.m_150110_().f_35935_) f |= FLYING;
			if (Transformations.active(sp)) f |= PRISM;
			return 0x100 | f;
		}
		if (RadiantQueen.is(sp)) {
			if (RadiantQueen.wrapped(sp)) return -1L;
			int f = 0;
			if (sp.m_150110_().f_35935_) f |= FLYING;
			if (Transformations.active(sp)) f |= DAWN;
			if (RadiantQueen.torn(sp)) f |= TORN;
			return 0x200 | f;
		}
		return -1L;
	}

	private static MothLookPacket packet(ServerPlayer sp, long look) {
		// A packet with aspect 0 tells clients to clear the look.
		return look < 0 ? new MothLookPacket(sp.m_19879_(), 0, 0)
				: new MothLookPacket(sp.m_19879_(), (int) (look >> 8), (int) (look & 0xFF));
	}

	private static MothStatePacket state(ServerPlayer sp) {
		if (Earthwarden.is(sp)) {
			int hud = Earthwarden.pulled(sp) ? HUD_PULLED : 0;
			if (Earthwarden.cocooned(sp)) hud |= WRAPPED;
			return new MothStatePacket(1, 0, Math.round(Earthwarden.stamina(sp)),
					Earthwarden.cocoonSeconds(sp), hud,
					Earthwarden.imago(sp) ? 2 : Buffs.active(sp, "earthwarden_cocoon") ? 1 : 0);
		}
		if (RadiantQueen.is(sp)) {
			// remaining ticks of egg or silk, shown in whole seconds rounded up
			int torn = Math.max(Buffs.remaining(sp, "radiant_queen_egg"),
					Buffs.remaining(sp, "radiant_queen_silk"));
			return new MothStatePacket(2, Math.round(RadiantQueen.radiance(sp)),
					Math.round(RadiantQueen.wing(sp)),
					torn <= 0 ? 0 : torn / 20 + 1,
					(RadiantQueen.torn(sp) ? TORN : 0)
							| (RadiantQueen.partnerNear(sp) != null ? HUD_BONDED : 0)
							| (RadiantQueen.wrapped(sp) ? WRAPPED : 0)
							| (Transformations.active(sp) ? DAWN : 0),
					2);
		}
		return new MothStatePacket(0, 0, 0, 0, 0, 0);
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent e) {
		if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer sp)) return;

		// Body state moves at animation pace — don't spam the entity channel.
		if (sp.f_19797_ % 5 != 2) return;
		UUID id = sp.m_20148_();
		long now = look(sp);

		// flight granted by an aspect the player no longer has is taken back
		if (!Earthwarden.is(sp)) MothKit.land(sp, "shadowslave_earthwarden_flight");
		if (!RadiantQueen.is(sp)) MothKit.land(sp, "shadowslave_radiant_queen_flight");

		Long last = SENT_LOOK.get(id);
		// Unboxed compare; the null check must come first.
		if (last == null || last != now) {
			// nothing to clear when no look was ever sent
			if (last != null || now >= 0) ModNetwork.CHANNEL.send(
					PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp), packet(sp, now));
			SENT_LOOK.put(id, now);
		}
		MothStatePacket s = state(sp);
		MothStatePacket was = SENT_STATE.get(id);
		// Before anything has been sent, a kind-0 state is skipped, because the client already
		// shows nothing. After that, any change is sent, including the change back to kind 0.
		if (was == null ? s.kind() != 0 : !was.equals(s)) {
			ModNetwork.sendToPlayer(s, sp);
			SENT_STATE.put(id, s);
		}
	}

	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		if (event.getTarget() instanceof ServerPlayer target
				&& event.getEntity() instanceof ServerPlayer viewer) {
			long now = look(target);
			// Viewers start with no look shown, so only real looks need the catch-up.
			if (now >= 0)
				ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), packet(target, now));
		}
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		SENT_LOOK.remove(event.getEntity().m_20148_());
		SENT_STATE.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		// Only the look is resent after a dimension change, because new trackers need it; the HUD
		// state stays with the player.
		SENT_LOOK.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		SENT_LOOK.remove(event.getEntity().m_20148_());
		SENT_STATE.remove(event.getEntity().m_20148_());
		// The light would otherwise stay lit until the stale-glow sweep removes it.
		if (event.getEntity() instanceof ServerPlayer sp)
			MothKit.unglow(sp.m_20194_(), sp.m_20148_());
	}
}
