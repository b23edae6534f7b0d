package com.talnolix.economy;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolix.registry.ModItems;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 23 and 24: wallet, pay, kill coins, player trade. */
class EconomyTest {
	private static final Host HOST = Host.boot();
	private static final ServerPlayer ALEX;

	static {
		HOST.run("join Alex");
		ALEX = HOST.server().m_6846_().m_11255_("Alex");
		// Alex stands 2 blocks from Dev.
		HOST.run("as Alex tp 2 -60 0");
	}

	/**
	 * Both souls are reset and both inventories emptied, since the host and both players are
	 * shared by every test.
	 */
	private static void clear() {
		HOST.run("/ss reset Dev");
		HOST.run("/ss reset Alex");
		HOST.player().m_150109_().m_6211_();
		ALEX.m_150109_().m_6211_();
	}

	/** Job 23: coins deposited, /wallet shows them, withdrawn as items, paid to Alex; a killed mod creature pays coins. */
	@Test
	void walletPayAndKillCoins() {
		clear();
		ServerPlayer p = HOST.player();
		// Slot 10 gets 60 coins for the deposit.
		p.m_150109_().f_35974_.set(10, new ItemStack(ModItems.FATE_WEAVE_COIN.get(), 60));
		HOST.run("/wallet deposit");
		assertEquals(List.of("Wallet: 60 coins, 0 marks"), HOST.run("/wallet"));
		HOST.run("/wallet withdraw 10 coins");
		// Counts coin items across the inventory: the 10 withdrawn.
		assertEquals(10, p.m_150109_().m_36022_(s -> s.m_150930_(ModItems.FATE_WEAVE_COIN.get()), 0, null));
		HOST.run("/pay Alex 20 coins");
		// 60 deposited, 10 withdrawn, 20 paid: 30 left.
		assertEquals(30, Wallet.balance(p, Currency.COINS));
		assertEquals(20, Wallet.balance(ALEX, Currency.COINS));
		HOST.run("spawn shadowslave:starving_hound");
		// The first hound within 6 blocks; the predicate takes any match.
		Mob hound = p.m_284548_().m_6443_(com.talnolix.entity.StarvingHound.class, p.m_20191_().m_82400_(6), m -> true).get(0);   // not a spawn guard
		hound.m_6469_(p.m_269291_().m_269075_(p), 1000f);
		// The kill pays on top of the 30 left after paying Alex.
		assertTrue(Wallet.balance(p, Currency.COINS) > 30);
		clear();
	}

	/** Refusals: paying oneself, paying or withdrawing more than held. */
	@Test
	void refusals() {
		clear();
		assertEquals(List.of("You cannot pay yourself."), HOST.run("/pay Dev 5 coins"));
		assertEquals(List.of("You do not have enough Fate-Weave Coins."), HOST.run("/wallet withdraw 5 coins"));
		// With an empty wallet the payment is refused and Alex gets nothing.
		HOST.run("/pay Alex 5 coins");
		assertEquals(0, Wallet.balance(ALEX, Currency.COINS));
	}

	/** Job 24: /trade Alex, Alex accepts, Dev offers 20 coins and Alex a diamond; both confirm and they swap. */
	@Test
	void tradeSwapsOffers() {
		clear();
		ServerPlayer p = HOST.player();
		// 30 in, 20 offered: 10 should remain after the swap, and Alex goes from 0 to 20.
		Wallet.add(p, Currency.COINS, 30);
		HOST.run("/trade Alex");
		HOST.run("as Alex /trade accept Dev");
		assertNotNull(Trades.sessionOf(p));
		Trades.offer(p, 20, 0);
		// Alex puts a diamond into offer slot 0.
		HOST.run("as Alex put 0 minecraft:diamond");
		Trades.accept(p);
		Trades.accept(ALEX);
		assertNull(Trades.sessionOf(p));
		assertEquals(10, Wallet.balance(p, Currency.COINS));
		assertEquals(20, Wallet.balance(ALEX, Currency.COINS));
		assertEquals(1, p.m_150109_().m_36022_(s -> s.m_150930_(Items.f_42415_), 0, null));
		clear();
	}
}
