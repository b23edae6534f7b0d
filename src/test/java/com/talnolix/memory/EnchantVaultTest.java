/*
 * Tests the enchant pool, the memory vault and unmaking. /enchants take moves an enchantment from
 * the held item into the soul's pool for one XP level, and book, put and discard act on a pool
 * entry by its 1-based number. Vault and unmake actions travel as client packets, each followed by
 * an empty host run so the server handles it before soul data is read. Tests undo what they add
 * where they can, since the player and soul data are shared.
 */
package com.talnolix.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.TalnoLix;
import com.talnolix.network.MemoryVaultPacket;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.SoulSeaActionPacket;
import com.talnolix.network.UnmakePacket;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import net.minecraft.resources.ResourceLocation;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 55-56: the enchant pool, the memory vault and unmaking. */
class EnchantVaultTest {
	private static final Host HOST = Host.boot();

	/**
	 * Returns -1 when the player has no soul data, so a missing capability shows as a wrong count
	 * instead of an exception.
	 */
	private static int pool(ServerPlayer p) {
		return SoulDataHelper.get(p).map(d -> d.getEnchantStore().size()).orElse(-1);
	}

	/** Job 55: /enchants take lifts an enchant into the pool, /enchants book writes it into a book. */
	@Test
	void takeIntoPoolThenBook() {
		ServerPlayer p = HOST.player();
		ItemStack sword = new ItemStack(Items.f_42383_);
		// One enchantment at level 2 and 5 XP levels: take 1 must leave the sword bare, grow the
		// pool by one and leave 4 levels, so a take costs one level.
		sword.m_41663_(Enchantments.f_44986_, 2);
		p.m_21008_(InteractionHand.MAIN_HAND, sword);
		p.f_36078_ = 5;
		int before = pool(p);
		HOST.run("/enchants take 1");
		assertTrue(EnchantmentHelper.m_44831_(p.m_21205_()).isEmpty());
		assertEquals(before + 1, pool(p));
		assertEquals(4, p.f_36078_);
		// A plain book must be in the inventory; before + 1 is the number of the entry just taken,
		// and writing it shrinks the pool back to before.
		p.m_150109_().m_36054_(new ItemStack(Items.f_42517_));
		HOST.run("/enchants book " + (before + 1));
		assertEquals(before, pool(p));
		assertTrue(p.m_150109_().m_18947_(Items.f_42690_) > 0);
	}

	private static SoulData data() { return SoulDataHelper.get(HOST.player()).orElseThrow(); }

	/** Job 56: a memory stored in the vault is sealed into a writ; a crafter unmakes another for shards. */
	@Test
	void vaultSealAndUnmake() {
		ResourceLocation acid = TalnoLix.id("acid_carapace"), scale = TalnoLix.id("ashen_scale");
		HOST.run("/ss memory give Dev " + acid);
		// STORE_MEMORY takes the memory's wallet index, looked up by id.
		ModNetwork.sendToServer(new SoulSeaActionPacket(SoulSeaActionPacket.Action.STORE_MEMORY, data().getMemories().indexOf(data().findMemory(acid))));
		HOST.run(""); // the server handles it on its own turn
		assertTrue(data().findStored(acid) != null);
		// SEAL turns the stored memory into a writ: afterwards the vault no longer holds it and
		// exactly one writ is in the inventory.
		ModNetwork.sendToServer(new MemoryVaultPacket(MemoryVaultPacket.Op.SEAL, 0, 8, acid));
		HOST.run("");
		assertEquals(null, data().findStored(acid));
		assertEquals(1, HOST.player().m_150109_().m_18947_(ModItems.MEMORY_WRIT.get()));

		HOST.run("/ss memory give Dev " + scale);
		// Sent before the crafter Aspect is set, so the memory must still be owned afterwards.
		ModNetwork.sendToServer(new UnmakePacket(true, scale));
		HOST.run("");
		assertTrue(data().findMemory(scale) != null, "only a crafter unmakes");
		HOST.run("/ss aspect set Dev shadowslave:memory_crafter");
		// 1000 essence gives a known start; a successful unmake must spend some of it.
		data().setEssence(1000);
		ModNetwork.sendToServer(new UnmakePacket(true, scale));
		HOST.run("");
		assertEquals(null, data().ownedMemory(scale));
		assertTrue(data().getEssence() < 1000);
		// Clearing the Aspect keeps later tests from running as a crafter.
		HOST.run("/ss aspect clear Dev");
	}

	/** Job 55 rules: a bare item has nothing to take, taking costs XP, plain items cannot receive, books need a book. */
	@Test
	void enchantRefusals() {
		ServerPlayer p = HOST.player();
		p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
		// A bare sword has no enchantment numbered 1.
		assertEquals(List.of("There is no enchantment with that number."), HOST.run("/enchants take 1"));
		ItemStack sword = new ItemStack(Items.f_42383_);
		sword.m_41663_(Enchantments.f_44981_, 1);
		p.m_21008_(InteractionHand.MAIN_HAND, sword);
		// With zero levels the take is refused with the cost message and the pool is unchanged.
		p.f_36078_ = 0;
		int before = pool(p);
		assertEquals(List.of("You need 1 experience levels."), HOST.run("/enchants take 1"));
		assertEquals(before, pool(p));
		p.f_36078_ = 10;
		HOST.run("/enchants take 1");
		// pool(p) as the number names the last entry, the enchantment just taken; a plain sword
		// must refuse it.
		p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
		assertEquals(List.of("The item in your hand cannot take enchantments."), HOST.run("/enchants put " + pool(p)));
		// Removes every book so the book command has none to use.
		p.m_150109_().m_36022_(s -> s.m_150930_(Items.f_42517_), -1, p.f_36095_.m_39730_());
		assertEquals(List.of("You need a book."), HOST.run("/enchants book " + pool(p)));
		// Discarding that last entry returns the pool to its size at the start.
		HOST.run("/enchants discard " + pool(p));
		assertEquals(before, pool(p));
	}

	/** Job 56 rules: a supreme memory is bound: the vault will neither seal nor release it. */
	@Test
	void boundMemoryStaysInTheVault() {
		ResourceLocation fang = TalnoLix.id("alphas_fang");
		HOST.run("/ss memory give Dev " + fang);
		ModNetwork.sendToServer(new SoulSeaActionPacket(SoulSeaActionPacket.Action.STORE_MEMORY, data().getMemories().indexOf(data().findMemory(fang))));
		HOST.run("");
		// SEAL and RELEASE are both sent; the supreme memory must still be in the vault after
		// them, so neither took it out.
		ModNetwork.sendToServer(new MemoryVaultPacket(MemoryVaultPacket.Op.SEAL, 0, 8, fang));
		HOST.run("");
		ModNetwork.sendToServer(new MemoryVaultPacket(MemoryVaultPacket.Op.RELEASE, 0, 8, fang));
		HOST.run("");
		assertTrue(data().findStored(fang) != null);
		// Removes it from the vault list directly so the shared soul data is left as it was.
		data().getVault().remove(data().findStored(fang));
	}
}
