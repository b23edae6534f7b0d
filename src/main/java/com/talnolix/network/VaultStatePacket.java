/*
 * Builds, sends and shows one page of a soul's memory vault together with every stored
 * enchantment. of reads SoulData on the server and fixes the page window. encode and decode move
 * the record field by field using counted lists, and handle gives the result to
 * MemoryVaultScreen.onState on the client.
 */
package com.talnolix.network;

import com.talnolix.client.MemoryVaultScreen;
import com.talnolix.memory.MemoryDef;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.memory.MemoryTrading;
import com.talnolix.memory.StoredEnchant;
import com.talnolix.soul.SoulData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server→client: one page of the vault's memories plus the stored enchantments.
 */
public record VaultStatePacket(boolean open, boolean crafter, int extractCost, int soulRoom, int total, int offset,
                               List<Row> memories, List<Enchant> enchants) {

	/**
	 * One vault entry as shown on the page, copied from a MemoryEntry in of.
	 */
	public record Row(ResourceLocation id, ItemStack item, Component name,
	                  int tier, int level, boolean crafted, boolean bound) {}

	/** One stored enchantment. */
	public record Enchant(ResourceLocation id, int level, boolean queued) {}

	public static VaultStatePacket of(SoulData data, boolean crafter, int extractCost, boolean open, int offset, int count) {
		List<MemoryEntry> vault = data.getVault();
		int total = vault.size();
		// count is forced to at least 1, so the page arithmetic below never divides by zero.
		count = Math.max(1, count);
		// An offset past the end moves to the start of the last page. With 23 entries and a count
		// of 10, an offset of 30 becomes 22 / 10 * 10 = 20, which shows entries 20 to 22. An empty
		// vault gives 0.
		if (offset >= total) offset = total == 0 ? 0 : (total - 1) / count * count; // stale page opens last
		List<Row> rows = new ArrayList<>();
		// The bound is min(total, offset + count), so a short last page stops at the vault's end.
		for (int i = offset; i < Math.min(total, offset + count); i++) {
			MemoryEntry e = vault.get(i);
			rows.add(new Row(e.id, MemoryDef.icon(e), e.displayName(), e.tier, e.level, e.isCrafted(),
					MemoryTrading.bound(e)));
		}
		List<Enchant> enchants = new ArrayList<>();
		// Enchantments are not paged; the whole store is copied every time.
		for (StoredEnchant s : data.getEnchantStore())
			enchants.add(new Enchant(s.id, s.level, s.queued));
		// room left for memories in the soul, out of 85
		return new VaultStatePacket(open, crafter, extractCost,
				Math.max(0, 85 - data.getMemories().size()), total, offset, rows, enchants);
	}

	public static void encode(VaultStatePacket msg, FriendlyByteBuf buf) {
		buf.writeBoolean(msg.open);
		buf.writeBoolean(msg.crafter);
		buf.m_130130_(msg.extractCost);
		buf.m_130130_(msg.soulRoom);
		buf.m_130130_(msg.total);
		buf.m_130130_(msg.offset);
		// Each list is preceded by its size, which decode uses as its loop count.
		buf.m_130130_(msg.memories.size());
		for (Row e : msg.memories) {
			buf.m_130085_(e.id);
			buf.m_130055_(e.item);
			buf.m_130083_(e.name);
			buf.m_130130_(e.tier);
			buf.m_130130_(e.level);
			buf.writeBoolean(e.crafted);
			buf.writeBoolean(e.bound);
		}
		buf.m_130130_(msg.enchants.size());
		for (Enchant e : msg.enchants) {
			buf.m_130085_(e.id);
			buf.m_130130_(e.level);
			buf.writeBoolean(e.queued);
		}
	}

	public static VaultStatePacket decode(FriendlyByteBuf buf) {
		boolean open = buf.readBoolean();
		boolean crafter = buf.readBoolean();
		int cost = buf.m_130242_();
		int room = buf.m_130242_();
		int total = buf.m_130242_();
		int offset = buf.m_130242_();
		int n = buf.m_130242_();
		// decode throws on more than 64 rows here, and on more than 512 enchantments below. of
		// sends up to count rows, so count must stay at 64 or less for its packets to decode.
		if (n > 64) throw new IllegalArgumentException("Vault page too long: " + n);
		List<Row> rows = new ArrayList<>();
		for (int i = 0; i < n; i++)
			rows.add(new Row(buf.m_130281_(), buf.m_130267_(), buf.m_130238_(),
					buf.m_130242_(), buf.m_130242_(), buf.readBoolean(), buf.readBoolean()));
		int k = buf.m_130242_();
		if (k > 512) throw new IllegalArgumentException("Too many stored enchantments: " + k);
		List<Enchant> enchants = new ArrayList<>();
		for (int i = 0; i < k; i++)
			enchants.add(new Enchant(buf.m_130281_(), buf.m_130242_(), buf.readBoolean()));
		return new VaultStatePacket(open, crafter, cost, room, total, offset, rows, enchants);
	}

	public static void handle(VaultStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> MemoryVaultScreen.onState(msg));
	}
}
