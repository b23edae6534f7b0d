package com.talnolix.worldboss;

import com.talnolix.aspect.behavior.LightsBeyond;
import com.talnolix.network.FearDreadStatePacket;
import com.talnolix.network.FearMarksPacket;
import com.talnolix.network.ModNetwork;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps each player's view fresh: the dread and Fear gauges every half second,
 * and — for Bearers — the Fear stacks on every marked entity near them. Entities
 * with stacks are registered through {@link #marked}; this pass only messages
 * players whose state actually moved.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FearDreadSync {
	private FearDreadSync() {}

	private static final int EVERY_TICKS = 10;
	private static final double MARK_RANGE = 32.0;

	private static final Map<UUID, FearDreadStatePacket> LAST_STATE = new HashMap<>();
	private static final Map<UUID, Map<Integer, Integer>> LAST_MARKS = new HashMap<>();
	private static final Set<LivingEntity> MARKED = new HashSet<>();

	/** Registers an entity carrying Fear stacks; it is dropped once removed or its stacks run out. */
	public static void marked(LivingEntity e) { MARKED.add(e); }

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Runs once every 10 ticks, on the end phase, so each pass sees the tick's finished state.
		if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % EVERY_TICKS != 0) return;
		MinecraftServer server = event.getServer();
		// Pruned before players are visited so dead or emptied entries never reach a Bearer's mark
		// list.
		MARKED.removeIf(e -> e.m_213877_() || LightsBeyond.fear(e) <= 0);
		LanternHostCycle.Phase phase = LanternHostCycle.phase(server);
		for (ServerPlayer sp : server.m_6846_().m_11314_()) {
			HauntKind haunt = HauntCycle.hauntedBy(sp);
			// A haunted player sees that haunt's own phase instead of the shared cycle.
			LanternHostCycle.Phase shown = haunt != null ? HauntCycle.phaseFor(sp, haunt)
					: phase;
			FearDreadStatePacket state = new FearDreadStatePacket(
					(int) Math.ceil(LanternHostCycle.dread(sp)),
					LightsBeyond.fear(sp),
					shown.id(), shown.daysLeft(), haunt != null ? haunt.ordinal() : -1,
					haunt != null && HauntCycle.countdown(sp, haunt));
			// Packets compare by value; only a changed state is sent, and a missing cache entry
			// always differs.
			if (!state.equals(LAST_STATE.get(sp.m_20148_()))) {
				LAST_STATE.put(sp.m_20148_(), state);
				ModNetwork.sendToPlayer(state, sp);
			}
			Map<Integer, Integer> marks = marksFor(sp);
			// An empty map stands in for no prior send, so a non-Bearer with no marks is never
			// sent an empty packet.
			if (!marks.equals(LAST_MARKS.getOrDefault(sp.m_20148_(), Map.of()))) {
				LAST_MARKS.put(sp.m_20148_(), marks);
				ModNetwork.sendToPlayer(
						new FearMarksPacket(marks), sp);
			}
		}
	}

	/** A Bearer's eyes only — nearby entities and their Fear stacks. */
	private static Map<Integer, Integer> marksFor(ServerPlayer sp) {
		// Non-Bearers always get an empty map, which clears any marks they were last shown.
		if (MARKED.isEmpty() || !LanternHostCycle.isBearer(sp)) return Map.of();
		Map<Integer, Integer> marks = new HashMap<>();
		for (var e : MARKED) {
			// Squared distances avoid a square root: 32 blocks compares against 1024.
			if (e != sp && e.m_9236_() == sp.m_9236_() && e.m_20280_(sp) <= MARK_RANGE * MARK_RANGE) {
				marks.put(e.m_19879_(), LightsBeyond.fear(e));
			}
		}
		return marks;
	}

	/** Drops the cached state so the next pass sends it again. */
	private static void forget(UUID id) { LAST_STATE.remove(id); LAST_MARKS.remove(id); }

	/**
	 * Clearing the cache on these events forces a full resend, since the client may have lost its
	 * view.
	 */
	@SubscribeEvent public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) { forget(event.getEntity().m_20148_()); }
	@SubscribeEvent public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) { forget(event.getEntity().m_20148_()); }
	@SubscribeEvent public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) { forget(event.getEntity().m_20148_()); }
	@SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) { forget(event.getEntity().m_20148_()); }
	/**
	 * Entity references are held across the run, so they are dropped when the server stops.
	 */
	@SubscribeEvent public static void onServerStopping(ServerStoppingEvent event) { LAST_STATE.clear(); LAST_MARKS.clear(); MARKED.clear(); }
}
