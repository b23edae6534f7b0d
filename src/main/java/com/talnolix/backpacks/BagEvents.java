package com.talnolix.backpacks;

import com.talnolix.backpacks.tier.BackpackTiers;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Keeps GODSLAYER bags and bags with the Soul Tether upgrade across death by storing
 *  them in the player's persisted data and giving them back on respawn; also provides
 *  the /ss recall command for placed backpacks with the Recall upgrade. */
public final class BagEvents {

	private BagEvents() {
	}

	/** Whether the bag has {@code upgrade} in its upgrade slots. */
	static boolean has(net.minecraft.world.item.ItemStack bag, net.minecraft.world.item.Item upgrade) {
		return bag.getCapability(net.p3pp3rf1y.sophisticatedbackpacks.api.CapabilityBackpackWrapper.getCapabilityInstance())
				.map(w -> has(w, upgrade)).orElse(false);
	}

	/** Same, but for a live wrapper (block-entity configurables). */
	static boolean has(net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper w, net.minecraft.world.item.Item upgrade) {
		var handler = w.getUpgradeHandler();
		for (int i = 0; i < handler.getSlots(); i++) {
			// Only the item type is matched, so a single copy in any upgrade slot counts.
			if (handler.getStackInSlot(i).m_150930_(upgrade)) {
				return true;
			}
		}
		return false;
	}

	/** True for a GODSLAYER bag or a bag carrying the Soul Tether upgrade. */
	public static boolean kept(ItemStack s) {
		if (s.m_41619_()) {
			return false;
		}
		// The null check covers GODSLAYER being left unset by the tier setup.
		if (BackpackTiers.GODSLAYER != null && s.m_150930_(BackpackTiers.GODSLAYER.get())) {
			return true;
		}
		return has(s, BackpackUpgrades.SOUL_TETHER_UPGRADE.get());
	}

	static final String KEY = "shadowslave_kept_bags";

	static CompoundTag per(Player p) {
		CompoundTag root = p.getPersistentData();

		// Data under PlayerPersisted is carried over to the new player entity on respawn, which is
		// why kept bags are stored there rather than at the root.
		if (!root.m_128441_("PlayerPersisted")) {
			root.m_128365_("PlayerPersisted", new CompoundTag());
		}
		return root.m_128469_("PlayerPersisted");
	}

	/** Runs last: moves kept bags out of the death drops into the player's persisted data. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onDrops(LivingDropsEvent e) {
		if (!(e.getEntity() instanceof ServerPlayer sp)) {
			return;
		}
		// Type 10 is a compound tag list; a missing or wrongly typed key gives an empty list, and
		// earlier unreturned bags stay in front of new ones.
		ListTag kept = per(sp).m_128437_(KEY, 10);
		boolean any = false;

		// Iterates over a copy because matching drops are removed from the live collection inside
		// the loop.
		for (ItemEntity ie : List.copyOf(e.getDrops())) {
			if (kept(ie.m_32055_())) {
				kept.add(ie.m_32055_().m_41739_(new CompoundTag()));
				e.getDrops().remove(ie);
				any = true;
			}
		}
		if (any) {
			// The list is written back only when something was added, so a death with no kept bags
			// leaves the data unchanged.
			per(sp).m_128365_(KEY, kept);
		}
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
		if (e.getEntity() instanceof ServerPlayer sp) {
			giveBack(sp);
		}
	}

	/** Returns the stored bags to the player, dropping those that don't fit. */
	public static void giveBack(ServerPlayer sp) {
		CompoundTag per = per(sp);

		if (!per.m_128441_(KEY)) {
			return;
		}
		ListTag kept = per.m_128437_(KEY, 10);
		// The key is removed before the bags are handed out, so a second call cannot return the
		// same bags twice.
		per.m_128473_(KEY);
		for (int i = 0; i < kept.size(); i++) {
			var s = net.minecraft.world.item.ItemStack.m_41712_(kept.m_128728_(i));

			// Entries that fail to load come back empty and are skipped; bags that don't fit in
			// the inventory drop at the player.
			if (!s.m_41619_() && !sp.m_150109_().m_36054_(s)) {
				sp.m_36176_(s, false);
			}
		}
		// The message is sent whenever the stored list had entries, even if some of them failed to
		// load.
		if (!kept.isEmpty()) {
			sp.m_213846_(net.minecraft.network.chat.Component.m_237115_("item.ssbackpackupgrades.kept")
					.m_130940_(net.minecraft.ChatFormatting.GOLD));
		}
	}

	/** Picks up the nearest placed backpack with the Recall upgrade (within 64 blocks,
	 *  searching the loaded chunks up to 4 chunks away) and gives it to the player. */
	public static int recall(ServerPlayer sp) {
		net.minecraft.server.level.ServerLevel lvl = sp.m_284548_();
		net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackBlockEntity best = null;
		// Distances are compared squared: 64 * 64 = 4096 is a 64-block radius.
		double bestD = 64 * 64.0;

		// Shifting by 4 turns block coordinates into chunk coordinates; for example x = 100 gives
		// chunk 6.
		int cx = sp.m_20183_().m_123341_() >> 4, cz = sp.m_20183_().m_123343_() >> 4;

		for (int dx = -4; dx <= 4; dx++) {
			for (int dz = -4; dz <= 4; dz++) {
				// Unloaded chunks are skipped so the search never loads or generates chunks.
				if (!lvl.m_7232_(cx + dx, cz + dz)) {
					continue;
				}
				net.minecraft.world.level.chunk.LevelChunk ch = lvl.m_6325_(cx + dx, cz + dz);
				for (var be : ch.m_62954_().values()) {
					if (be instanceof net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackBlockEntity b) {
						double d = be.m_58899_().m_203193_(sp.m_20182_());
						// With <=, an equally distant backpack found later replaces the earlier
						// one.
						if (d <= bestD && has(b.getBackpackWrapper(), BackpackUpgrades.RECALL_UPGRADE.get())) {
							best = b;
							bestD = d;
						}
					}
				}
			}
		}
		if (best == null) {
			sp.m_213846_(net.minecraft.network.chat.Component.m_237115_("item.ssbackpackupgrades.recall.none").m_130940_(net.minecraft.ChatFormatting.RED));
			return 0;
		}
		// The stack is copied before the block is removed, since removal affects the block entity
		// that holds it.
		net.minecraft.world.item.ItemStack bag = best.getBackpackWrapper().getBackpack().m_41777_();
		net.minecraft.core.BlockPos at = best.m_58899_();
		// The block entity goes first so that removing the block does not also drop the backpack
		// as an item.
		lvl.m_46747_(at);
		// Flag 3 updates neighbours and sends the change to clients.
		lvl.m_7731_(at, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
		if (!sp.m_150109_().m_36054_(bag)) {
			sp.m_36176_(bag, false);
		}
		lvl.m_5594_(null, sp.m_20183_(), net.minecraft.sounds.SoundEvents.f_11852_, net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.2f);
		sp.m_213846_(net.minecraft.network.chat.Component.m_237110_("item.ssbackpackupgrades.recall.done", at.m_123341_(), at.m_123342_(), at.m_123343_()).m_130940_(net.minecraft.ChatFormatting.GOLD));
		// Returns 1 on success and 0 when nothing was found, as the command's result.
		return 1;
	}

	@SubscribeEvent
	public static void onCommands(RegisterCommandsEvent e) {
		// registers /ss recall through the shared admin command helper
		com.talnolix.command.AdminCommands.register(e.getDispatcher(),
				net.minecraft.commands.Commands.m_82127_("ss")
						.then(net.minecraft.commands.Commands.m_82127_("recall").executes(c -> recall(c.getSource().m_81375_()))),
				java.util.Set.of("recall"));
	}
}
