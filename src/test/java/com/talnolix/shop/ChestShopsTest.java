/*
 * Builds a chest shop and buys from it in a single test. The test player places a chest, puts five
 * of an item in slot 0, holds one of the same item, and runs /shop create at 10 coins. A second
 * player joins, is given 15 coins and uses the chest. The test then checks the coins spent, the
 * one item moved, and that no chest menu opened. A second use, with only 5 coins left, buys
 * nothing, and /shop remove clears the shop.
 */
package com.talnolix.shop;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 25: chest shops. */
class ChestShopsTest {
	private static final Host HOST = Host.boot();

	/** Job 25: Dev looks at a chest holding diamonds and runs /shop create 10 coins; Alex right-clicks it and buys a lot. */
	@Test
	void createAndBuy() {
		ServerPlayer p = HOST.player();
		ServerLevel level = p.m_284548_();
		// Yaw 0 faces +z, so at eye height the chest at z 502 is the block this player looks at
		// when creating the shop.
		p.m_7678_(500.5, 65, 500.5, 0f, 0f);
		BlockPos chest = new BlockPos(500, 66, 502);
		level.m_7731_(chest, Blocks.f_50087_.m_49966_(), 3);
		Container box = (Container) level.m_7702_(chest);
		box.m_6836_(0, new ItemStack(Items.f_42415_, 5));
		p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42415_, 1));
		List<String> out = HOST.run("/shop create 10 coins");
		// If no shop is found, the create command's output becomes the failure message.
		assertNotNull(ChestShops.shopAt(level, chest), out::toString);

		HOST.run("join Alex");
		ServerPlayer alex = HOST.server().m_6846_().m_11255_("Alex");
		HOST.run("as Alex tp 500.5 65 501");
		// 15 coins: one purchase at 10 leaves 5, which is too few for a second purchase.
		Wallet.add(alex, Currency.COINS, 15);
		HOST.run("as Alex useon 500 66 502");
		assertEquals(5, Wallet.balance(alex, Currency.COINS));
		assertEquals(1, alex.m_150109_().m_36022_(s -> s.m_150930_(Items.f_42415_), 0, null));
		// One of the five items in slot 0 went to the buyer, leaving 4.
		assertEquals(4, box.m_8020_(0).m_41613_());
		assertFalse(alex.f_36096_ instanceof net.minecraft.world.inventory.ChestMenu);   // the sale takes the click
		HOST.run("as Alex useon 500 66 502");
		// The balance is unchanged at 5, because the second use cannot pay 10.
		assertEquals(5, Wallet.balance(alex, Currency.COINS));
		// Run by the first player, who is still looking at the chest.
		HOST.run("/shop remove");
		assertNull(ChestShops.shopAt(level, chest));
	}
}
