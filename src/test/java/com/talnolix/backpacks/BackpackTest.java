package com.talnolix.backpacks;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolix.api.ShadowSlaveApi;
import com.talnolix.backpacks.tier.BackpackTiers;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.p3pp3rf1y.sophisticatedbackpacks.api.CapabilityBackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.api.IBackpackWrapper;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 7 and 8: backpack upgrades and tiers, kept bags and recall. */
class BackpackTest {
	/**
	 * One host held for the class, so every test here acts on the same world and player; each test
	 * undoes what it changes.
	 */
	private static final Host HOST = Host.boot();

	/**
	 * Throws rather than returning null when the stack has no backpack wrapper, so a wrong item
	 * fails at the call.
	 */
	private static IBackpackWrapper wrapper(ItemStack bag) {
		return bag.getCapability(CapabilityBackpackWrapper.BACKPACK_WRAPPER_CAPABILITY).orElseThrow(IllegalStateException::new);
	}

	/**
	 * The tests below read this as the total of that item in the player's inventory.
	 */
	private static int count(ServerPlayer p, net.minecraft.world.item.Item item) {
		return p.m_150109_().m_36022_(s -> s.m_150930_(item), 0, null);
	}

	/** Job 7: a carried tier backpack with the Wallet upgrade empties its coins into the wallet. */
	@Test
	void walletUpgradeBanksCoins() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss reset Dev");
		// opened from the hand; its 132 inventory slots come first, then its upgrade slots
		assertTrue(HOST.run("use ssbackpackupgrades:riftsteel_backpack").contains("[BackpackContainer]"));
		// Slot 132 is the first upgrade slot, just past inventory slots 0 to 131.
		assertEquals(List.of("[BackpackContainer] 132: 1 Wallet Upgrade"), HOST.run("put 132 ssbackpackupgrades:wallet_upgrade"));
		HOST.run("put 0 shadowslave:fate_weave_coin 7");
		HOST.run("put 1 minecraft:iron_ingot 4");
		// Forty ticks give the upgrade time to bank the coins; the iron in slot 1 must stay, so
		// only coins are taken.
		HOST.run("tick 40");
		assertEquals(7, ShadowSlaveApi.coins(p));
		ItemStack carried = p.m_21205_();
		assertTrue(wrapper(carried).getInventoryHandler().getStackInSlot(0).m_41619_());
		assertEquals(4, wrapper(carried).getInventoryHandler().getStackInSlot(1).m_41613_());
		p.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		HOST.run("/ss reset Dev");
	}

	/** Job 7: one Essence Well per backpack; carried by a low Sleeper it refills essence from a shard, then rests 100 ticks. */
	@Test
	void essenceWellRefillsThenRests() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss reset Dev");
		HOST.run("/ss rank set Dev sleeper");
		HOST.run("use ssbackpackupgrades:riftsteel_backpack");
		assertEquals(List.of("[BackpackContainer] 132: 1 Essence Well Upgrade"), HOST.run("put 132 ssbackpackupgrades:essence_well_upgrade"));
		// A second well in slot 133 is refused: one Essence Well per backpack.
		assertTrue(HOST.run("put 133 ssbackpackupgrades:essence_well_upgrade").contains("1 Essence Well Upgrade not placed"));
		HOST.run("put 0 shadowslave:dormant_soul_shard 3");
		var shards = wrapper(p.m_21205_()).getInventoryHandler();
		// Essence at zero is what makes the well draw a shard.
		com.talnolix.soul.SoulDataHelper.modify(p, d -> d.setEssence(0));
		// Stops on the first tick the count leaves 3, so the 100-tick rest below is counted from
		// that tick.
		for (int i = 0; i < 40 && shards.getStackInSlot(0).m_41613_() == 3; i++) HOST.run("tick 1");
		assertEquals(2, shards.getStackInSlot(0).m_41613_());
		// the essence spent again at once: the well waits out its rest before the next shard
		com.talnolix.soul.SoulDataHelper.modify(p, d -> d.setEssence(0));
		// After 99 ticks of rest no shard is spent; the 100th lets the next one go, 2 to 1.
		HOST.run("tick 99");
		assertEquals(2, shards.getStackInSlot(0).m_41613_());
		HOST.run("tick 1");
		assertEquals(1, shards.getStackInSlot(0).m_41613_());
		p.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		HOST.run("/ss reset Dev");
	}

	/** Job 8: on death a Godslayer bag and a Soul-Tether bag skip the drops and come back on respawn; a plain bag drops. */
	@Test
	void keptBagsReturnOnRespawn() {
		ServerPlayer p = HOST.player();
		HOST.run("use ssbackpackupgrades:riftsteel_backpack");
		HOST.run("put 132 ssbackpackupgrades:soul_tether_upgrade");
		// Slot 22 holds a Godslayer bag and slot 23 a plain Cinder bag, beside the Soul-Tether
		// Riftsteel bag in hand.
		p.m_150109_().f_35974_.set(22, new ItemStack(BackpackTiers.GODSLAYER.get()));
		p.m_150109_().f_35974_.set(23, new ItemStack(BackpackTiers.CINDER.get()));
		p.m_6074_();
		// Right after death the Godslayer bag is already out of the inventory, held back rather
		// than dropped.
		assertEquals(0, count(p, BackpackTiers.GODSLAYER.get()));
		List<String> out = HOST.run("respawn");
		assertTrue(out.contains("Your kept bags are returned to you."), out::toString);
		// Respawn makes a new player object, so it is fetched again.
		p = HOST.player();
		assertEquals(1, count(p, BackpackTiers.GODSLAYER.get()));
		// The tethered Riftsteel bag comes back; the Cinder bag had no upgrade and stays dropped.
		assertEquals(1, count(p, BackpackTiers.RIFTSTEEL.get()));
		assertEquals(0, count(p, BackpackTiers.CINDER.get()));
		p.m_150109_().m_6211_();
	}

	/** Job 8: /ss recall with no Recall backpack placed nearby is refused; a placed one (sneaking, useon) is lifted back. */
	@Test
	void recallPlacedBackpack() {
		HOST.run("tp 300 -60 300");
		assertEquals(List.of("You have no bag to recall."), HOST.run("/ss recall"));
		HOST.run("use ssbackpackupgrades:riftsteel_backpack");
		HOST.run("put 132 ssbackpackupgrades:recall_upgrade");
		HOST.run("sneak on");
		HOST.run("useon 302 -61 300");
		HOST.run("sneak off");
		assertTrue(HOST.player().m_21205_().m_41619_());
		HOST.run("tp 320 -60 320");
		assertEquals(List.of("Your bag is recalled from 302, -60, 300."), HOST.run("/ss recall"));
		assertEquals(1, count(HOST.player(), BackpackTiers.RIFTSTEEL.get()));
		HOST.player().m_150109_().m_6211_();
	}
}
