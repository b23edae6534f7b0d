/*
 * Runs three server-side hooks. Login and respawn hand Weavers their starter Threads and sync
 * them. A tick loop replays queued echo-twins once their delay has passed. Player kills of strong
 * mobs drop Radiant Threads. Twins live only in the static TWINS list, filled by queueTwin and
 * drained by tick.
 */
package com.talnolix.rift.weave;

import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.active.Actives;
import com.talnolix.rift.active.MemoryActiveData;
import com.talnolix.rift.item.RiftItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Standing arrangements: Weavers get their starter Threads on login and
 * respawn, queued echo-twins replay a memory active shortly after, and
 * player kills of strong mobs drop Radiant Threads.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class WeaveEvents {

	private WeaveEvents() {}

	/** A pending echo replay. */
	private record Twin(UUID player, long at,
			MemoryActiveData.Spec spec, double k) {}
	private static final List<Twin> TWINS =
			new ArrayList<>();

	static void queueTwin(ServerPlayer p, MemoryActiveData.Spec spec,
			double k) {
		// Sets the replay due 14 past the player level's current m_46467_ value, which tick
		// compares against the same clock.
		TWINS.add(new Twin(p.m_20148_(),
				p.m_9236_().m_46467_() + 14L, spec, k));
	}

	private static void ready(Player player) {
		if (player instanceof ServerPlayer p
				&& RiftConfig.WEAVE_ENABLED.get()) {
			// Repeating this on every login and respawn adds nothing twice, since learn skips
			// known Threads.
			WeaveState.ensureStarters(p);
			WeaveSync.send(p, -1);
		}
	}

	@SubscribeEvent
	public static void login(PlayerEvent.PlayerLoggedInEvent e) {
		ready(e.getEntity());
	}

	@SubscribeEvent
	public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
		ready(e.getEntity());
	}

	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent e) {
		// Works only in the END phase and returns at once when nothing is queued.
		if (e.phase != TickEvent.Phase.END || TWINS.isEmpty()) return;
		var server = e.getServer();
		server.m_129783_().m_46467_();
		TWINS.removeIf(t -> {
			ServerPlayer p = server.m_6846_().m_11259_(t.player());
			// Drops twins whose player is offline or fails m_6084_ instead of keeping them.
			if (p == null || !p.m_6084_()) return true;
			// A twin that is not yet due returns false and stays queued for a later tick.
			if (p.m_9236_().m_46467_() < t.at()) return false;
			Actives.run(p, t.spec(), t.k());
			return true;
		});
	}

	/** Player kills of strong or world-boss mobs drop a Radiant Thread,
		sometimes two. */
	@SubscribeEvent
	public static void death(LivingDeathEvent e) {
		if (!RiftConfig.WEAVE_ENABLED.get()) return;
		if (!(e.getSource().m_7639_()
				instanceof ServerPlayer)) return;
		LivingEntity killed = e.getEntity();
		if (killed instanceof ServerPlayer) return;
		// A mob counts as strong when m_21233_ is at least 120 or it carries the
		// ssriftbound_worldboss tag; player victims never drop.
		boolean boss = killed.m_21233_() >= 120
				|| killed.m_19880_().contains(
						"ssriftbound_worldboss");
		if (!boss) return;
		killed.m_19983_(new ItemStack(
				RiftItems.RADIANT_THREAD.get(), 1));
		// A second Thread drops when m_188503_(3) comes up 0.
		if (killed.m_217043_().m_188503_(3) == 0)
			killed.m_19983_(new ItemStack(
					RiftItems.RADIANT_THREAD.get(), 1));
	}
}
