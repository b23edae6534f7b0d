/*
 * Provision use and recharge, and guide book handouts, are checked through a booted Host. books
 * sums guide books across the main inventory, and the guide test compares that count before and
 * after a command and a rejoin.
 */
package com.talnolix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.artisan.Provisions;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.SoulDataHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.Host;

class ProvisionGuideTest {
	private static final Host HOST = Host.boot();

	private static int books(ServerPlayer p) {
		int n = 0;
		for (ItemStack s : p.m_150109_().f_35974_) if (s.m_150930_(ModItems.GUIDE_BOOK.get())) n += s.m_41613_();
		return n;
	}

	/** Job 83: eating a bread provision feeds the player, keeps the shell and starts its recharge. */
	@Test
	void provisionUseFeedsThenRecharges() {
		ServerPlayer p = HOST.player();
		// Binding bread makes a Memory entry; summoning it by its index in the soul's memories
		// puts a provision shell in the inventory.
		MemoryEntry entry = Provisions.bind(p, new ItemStack(Items.f_42406_));
		Memories.summon(p, SoulDataHelper.get(p).orElseThrow().getMemories().indexOf(entry));
		int slot = 0;
		while (!p.m_150109_().m_8020_(slot).m_150930_(ModItems.PROVISION.get())) slot++;
		ItemStack shell = p.m_150109_().m_8020_(slot);
		// Emptying the slot before putting the shell in hand keeps one stack from sitting in two
		// places.
		p.m_150109_().m_6836_(slot, ItemStack.f_41583_);
		p.m_21008_(InteractionHand.MAIN_HAND, shell);
		// Food starts at 10 so the bread's gain shows: 10 plus 5 is the 15 checked after 40 ticks.
		p.m_36324_().m_38705_(10);
		assertEquals(InteractionResult.CONSUME, shell.m_41682_(p.m_9236_(), p, InteractionHand.MAIN_HAND).m_19089_());
		HOST.run("tick 40");
		assertEquals(15, p.m_36324_().m_38702_());
		ItemStack held = p.m_21205_();
		assertTrue(held.m_150930_(ModItems.PROVISION.get()));
		assertTrue(ProvisionItem.recharging(held, p.m_9236_()));
		// while recharging the shell refuses
		assertEquals(InteractionResult.FAIL, held.m_41682_(p.m_9236_(), p, InteractionHand.MAIN_HAND).m_19089_());
		p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
	}

	/** Job 84: /ss guide gives a guide book; the first-join book is given only once. */
	@Test
	void guideCommandGivesBookAndJoinGivesOnce() {
		ServerPlayer p = HOST.player();
		assertTrue(HOST.bootLines().contains("You receive a guide book."));
		int before = books(p);
		HOST.run("/ss guide Dev");
		assertEquals(before + 1, books(p));
		HOST.run("leave Dev");
		HOST.run("join Dev");
		// Rejoining gives no second first-join book, so the count stays at before plus 1.
		assertEquals(before + 1, books(HOST.player()));
	}
}
