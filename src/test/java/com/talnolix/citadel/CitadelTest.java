package com.talnolix.citadel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.region.Regions;
import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 74-75: the citadels of the Dream Realm, their works and sieges. */
class CitadelTest {
	private static final Host HOST = Host.boot();
	/**
	 * Set once in claimTheShore and shared by every test, which all rely on the claim made there.
	 */
	private static Citadels.Site site;
	private static CitadelData.Holding holding;

	/** The Forgotten Shore's citadel, raised by visiting it and claimed by the admin command. */
	@BeforeAll
	static void claimTheShore() {
		HOST.run("/ss rank set Dev awakened");
		HOST.run("/ss citadel forgotten_shore tp");
		// 300 ticks after arriving give the visit time to raise the citadel, which sets holding.y.
		HOST.run("tick 300");
		HOST.run("/ss citadel forgotten_shore claim Dev");
		// Found by region path; orElseThrow stops setup if no region has that id.
		site = Citadels.site(HOST.server(), Regions.ALL.stream().filter(r -> r.id().m_135815_().equals("forgotten_shore")).findFirst().orElseThrow());
		holding = CitadelData.get(HOST.server()).of(site.key());
	}

	/** Job 74: the holder, standing inside, pays coins and shards to build the walls. */
	@Test
	void claimAndBuildWalls() {
		ServerPlayer p = HOST.player();
		assertNotEquals(0, holding.y, "visiting raised the citadel");
		assertTrue(Citadels.isOwner(p, holding));
		p.m_6021_(site.x() + 0.5, holding.y + 1, site.z() + 0.5);
		// The wallet is emptied so the first build fails for lack of coins.
		Wallet.take(p, Currency.COINS, Wallet.balance(p, Currency.COINS));
		HOST.run("/citadel build walls");
		assertEquals(null, holding.upgrades.get("walls"), "cannot afford it yet");
		// 200 coins and 4 shards of the region's rank pay for the walls; the balance ending at 0
		// shows all 200 are spent.
		Wallet.add(p, Currency.COINS, 200);
		p.m_150109_().m_36054_(new ItemStack(CitadelWorks.shard(Citadels.rank(site.region())), 4));
		HOST.run("/citadel build walls");
		assertEquals(1, holding.upgrades.get("walls"));
		assertEquals(0, Wallet.balance(p, Currency.COINS));
	}

	/** Job 74: the admin claim for a player standing in the overworld lights the heart in the Dream Realm only. */
	@Test
	void claimFromTheOverworldLeavesItAlone() {
		ServerLevel overworld = HOST.server().m_129783_();
		BlockPos heart = Citadels.heart(site, holding.y);
		BlockState before = overworld.m_8055_(heart);
		// Claiming from the overworld must leave the overworld block alone; the heart appears only
		// in the Dream Realm.
		HOST.run("tp 0 -60 0 minecraft:overworld");
		HOST.run("/ss citadel forgotten_shore claim Dev");
		HOST.run("/ss citadel forgotten_shore tp");
		assertEquals(before, overworld.m_8055_(heart), "no heart in the overworld");
		assertEquals(Blocks.f_50273_, HOST.server().m_129880_(DreamDimensions.DREAM_REALM).m_8055_(heart).m_60734_());
	}

	/** Job 75: a siege made due gathers, then three waves come; beating them all wins coins. */
	@Test
	void siegeWavesBeatenWin() {
		ServerPlayer p = HOST.player();
		ServerLevel dream = (ServerLevel) p.m_9236_();
		p.m_6021_(site.x() + 0.5, holding.y + 1, site.z() + 0.5);
		// Standing at the heart; the horde gathers first, so assaultAt turns positive within 20
		// ticks.
		HOST.run("/ss siege forgotten_shore");
		HOST.run("tick 20");
		assertTrue(holding.assaultAt > 0, "the horde gathers");
		long coins = Wallet.balance(p, Currency.COINS);
		// At most 400 rounds of 20 ticks, each killing the current horde, until assaultAt returns
		// to 0 after the last of the three waves.
		for (int i = 0; i < 400 && holding.assaultAt != 0; i++) {
			HOST.run("tick 20");
			// Float.MAX_VALUE so every mob dies in one hit.
			for (Mob m : CitadelSieges.horde(dream, site, holding)) m.m_6469_(p.m_269291_().m_269075_(p), Float.MAX_VALUE);
		}
		assertEquals(0, holding.assaultAt);
		assertTrue(Wallet.balance(p, Currency.COINS) > coins);
	}
}
