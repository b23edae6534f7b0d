package com.talnolix.backpacks;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolix.api.ShadowSlaveApi;
import com.talnolix.backpacks.tier.BackpackTiers;
import com.talnolix.registry.ModItems;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.p3pp3rf1y.sophisticatedbackpacks.api.CapabilityBackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.api.IBackpackWrapper;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 7 and 8: backpack upgrades and tiers, kept bags and recall. */
class BackpackTest {
	private static final Host HOST = Host.boot();

	private static IBackpackWrapper wrapper(ItemStack bag) {
		return bag.getCapability(CapabilityBackpackWrapper.BACKPACK_WRAPPER_CAPABILITY).orElseThrow(IllegalStateException::new);
	}

	private static int count(ServerPlayer p, net.minecraft.world.item.Item item) {
		return p.m_150109_().m_36022_(s -> s.m_150930_(item), 0, null);
	}

	/** Job 7: a carried tier backpack with the Wallet upgrade empties its coins into the wallet. */
	@Test
	void walletUpgradeBanksCoins() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss reset Dev");
		ItemStack bag = new ItemStack(BackpackTiers.RIFTSTEEL.get());
		wrapper(bag).getUpgradeHandler().setStackInSlot(0, new ItemStack(BackpackUpgrades.WALLET_UPGRADE.get()));
		wrapper(bag).getInventoryHandler().setStackInSlot(0, new ItemStack(ModItems.FATE_WEAVE_COIN.get(), 7));
		wrapper(bag).getInventoryHandler().setStackInSlot(1, new ItemStack(Items.f_42416_, 4));
		p.m_150109_().f_35974_.set(20, bag);
		HOST.run("tick 40");
		assertEquals(7, ShadowSlaveApi.coins(p));
		ItemStack carried = p.m_150109_().f_35974_.get(20);
		assertTrue(wrapper(carried).getInventoryHandler().getStackInSlot(0).m_41619_());
		assertEquals(4, wrapper(carried).getInventoryHandler().getStackInSlot(1).m_41613_());
		p.m_150109_().f_35974_.set(20, ItemStack.f_41583_);
		HOST.run("/ss reset Dev");
	}

	/** Job 8: on death a Godslayer bag and a Soul-Tether bag skip the drops and come back on respawn; a plain bag drops. */
	@Test
	void keptBagsReturnOnRespawn() {
		ServerPlayer p = HOST.player();
		ItemStack tether = new ItemStack(BackpackTiers.RIFTSTEEL.get());
		wrapper(tether).getUpgradeHandler().setStackInSlot(0, new ItemStack(BackpackUpgrades.SOUL_TETHER_UPGRADE.get()));
		p.m_150109_().f_35974_.set(21, tether);
		p.m_150109_().f_35974_.set(22, new ItemStack(BackpackTiers.GODSLAYER.get()));
		p.m_150109_().f_35974_.set(23, new ItemStack(BackpackTiers.CINDER.get()));
		p.m_6074_();
		assertEquals(0, count(p, BackpackTiers.GODSLAYER.get()));
		List<String> out = HOST.run("respawn");
		assertTrue(out.contains("Your kept bags are returned to you."), out::toString);
		p = HOST.player();
		assertEquals(1, count(p, BackpackTiers.GODSLAYER.get()));
		assertEquals(1, count(p, BackpackTiers.RIFTSTEEL.get()));
		assertEquals(0, count(p, BackpackTiers.CINDER.get()));
		p.m_150109_().m_6211_();
	}

	/** Job 8: /ss recall with no Recall backpack placed nearby is refused. */
	@Test
	void recallWithoutBackpackRefused() {
		assertEquals(List.of("You have no bag to recall."), HOST.run("/ss recall"));
	}
}
