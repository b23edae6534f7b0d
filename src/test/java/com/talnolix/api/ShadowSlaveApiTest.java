/*
 * Drives the public API on one booted host and player: one test reads and changes rank, coins, a
 * memory and guide book sources, the other checks refusals and caps. Both end with /ss reset,
 * after which coins read 0.
 */
package com.talnolix.api;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulDataHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 2: the public API other mods call. */
class ShadowSlaveApiTest {
	private static final Host HOST = Host.boot();

	/** Job 2: another mod reads the soul, pays coins, grants a memory and registers a guide book. */
	@Test
	void otherModsReadAndChangeTheSoul() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss rank set Dev sleeper");
		assertEquals(Rank.SLEEPER, ShadowSlaveApi.rank(p));
		ShadowSlaveApi.giveCoins(p, 40);
		assertEquals(40, ShadowSlaveApi.coins(p));
		assertTrue(ShadowSlaveApi.takeCoins(p, 15));
		assertEquals(25, ShadowSlaveApi.coins(p));
		ResourceLocation fang = new ResourceLocation("shadowslave", "alphas_fang");
		assertTrue(ShadowSlaveApi.grantMemory(p, fang, 0));
		assertEquals(1, ShadowSlaveApi.soul(p).get().ownedMemory(fang).tier);
		// Two sources in namespace addon leave one entry for it, and the last listed is the later
		// one, titled New.
		GuideBookApi.addSource("addon", "a", "Old", 1, "minecraft:book");
		GuideBookApi.addSource("addon", "b", "New", 2, "minecraft:book");
		assertEquals(1, GuideBookApi.sources().stream().filter(s -> s.namespace().equals("addon")).count());
		assertEquals("New", GuideBookApi.sources().get(GuideBookApi.sources().size() - 1).title());
		HOST.run("/ss reset Dev");
	}

	/** Refusals: negative and overdrawn takes, non-positive gifts, a second grant, essence over the cap. */
	@Test
	void refusalsAndCaps() {
		ServerPlayer p = HOST.player();
		SoulDataHelper.modify(p, d -> d.setCoins(10));
		// From 10 coins, a gift of -5 and takes of -1 and 11 change nothing, and a take of 0
		// succeeds, so 10 remains.
		ShadowSlaveApi.giveCoins(p, -5);
		assertFalse(ShadowSlaveApi.takeCoins(p, -1));
		assertFalse(ShadowSlaveApi.takeCoins(p, 11));
		assertTrue(ShadowSlaveApi.takeCoins(p, 0));
		assertEquals(10, ShadowSlaveApi.coins(p));
		ResourceLocation coffin = new ResourceLocation("shadowslave", "ashafs_coffin");
		assertTrue(ShadowSlaveApi.grantMemory(p, coffin, 2));
		// A second grant of an owned memory is refused even at a higher tier, as is an unknown id.
		assertFalse(ShadowSlaveApi.grantMemory(p, coffin, 3));
		assertFalse(ShadowSlaveApi.grantMemory(p, new ResourceLocation("shadowslave", "no_such"), 1));
		// Essence is capped below the amount given.
		ShadowSlaveApi.giveEssence(p, 1.0e9f);
		assertTrue(ShadowSlaveApi.essence(p) < 1.0e9f);
		HOST.run("/ss reset Dev");
		assertEquals(0, ShadowSlaveApi.coins(p));
	}
}
