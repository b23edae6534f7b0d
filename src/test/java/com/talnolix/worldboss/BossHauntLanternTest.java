package com.talnolix.worldboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.aspect.behavior.LightsBeyond;
import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.entity.LanternHost;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 67-69: the world boss slain, a haunt started and struck, the Lantern Host slain. */
class BossHauntLanternTest {
	private static final Host HOST = Host.boot();

	/**
	 * Returns the first living entity that matches, or null. Dead entities are skipped so a body
	 * left by an earlier test on the shared Host is never picked.
	 */
	private static LivingEntity find(Predicate<Entity> which) {
		for (Entity e : HOST.server().m_129783_().m_8583_())
			if (e instanceof LivingEntity l && l.m_6084_() && which.test(e)) return l;
		return null;
	}

	private static void slay(LivingEntity boss) {
		ServerPlayer p = HOST.player();
		// Damage of Float.MAX_VALUE kills in one hit, whatever health the target has.
		boss.m_6469_(p.m_269291_().m_269075_(p), Float.MAX_VALUE);
	}

	/** Job 67: an admin-summoned world boss, slain, pays shards and coins to the player. */
	@Test
	void worldBossSpawnAndSlay() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss rank set Dev sleeper");
		HOST.run("/ss worldboss spawn tyrant");
		LivingEntity boss = find(e -> e.m_19880_().contains("shadowslave.world_boss"));
		assertNotNull(boss);
		long coins = Wallet.balance(p, Currency.COINS);
		// Shards are counted before the kill so the check below sees exactly two added, whatever
		// earlier tests left in the inventory.
		int shards = p.m_150109_().m_18947_(ModItems.FALLEN_SOUL_SHARD.get());
		slay(boss);
		assertEquals(shards + 2, p.m_150109_().m_18947_(ModItems.FALLEN_SOUL_SHARD.get()));
		// Only a rise in coins is required, not a set amount.
		assertTrue(Wallet.balance(p, Currency.COINS) > coins);
	}

	/** Job 68: /ss haunt mimic start makes the Mimic stalk the player; strike, then stop. */
	@Test
	void hauntStartStrikeStop() {
		HOST.run("/ss rank set Dev sleeper");
		HOST.run("/ss haunt mimic start Dev");
		assertEquals(List.of("The Mimic is stalking Dev: day 1 of 27."), HOST.run("/ss haunt mimic status"));
		HOST.run("/ss haunt mimic strike");
		assertEquals(List.of("The Mimic is striking now."), HOST.run("/ss haunt mimic status"));
		HOST.run("/ss haunt mimic stop");
		assertTrue(HOST.run("/ss haunt mimic status").get(0).startsWith("The Mimic is"));
		HOST.player().m_6021_(0, 64, 0);
	}

	/** Job 69: the Lantern Host strikes the most dreaded player; slaying it clears dread and grants the Lantern. */
	@Test
	void lanternHostStrikeAndSlay() {
		ServerPlayer p = HOST.player();
		// Dread of 80 makes Dev the most dreaded player, the one the strike picks.
		HOST.run("/ss lanternhost dread Dev 80");
		HOST.run("/ss lanternhost strike");
		// Glimpses are LanternHost entities too; only the real one must be slain.
		LivingEntity host = find(e -> e instanceof LanternHost h && !h.isGlimpse());
		assertNotNull(host);
		host.m_6469_(p.m_269291_().m_269075_(p), 1f);
		slay(host);
		assertEquals(0, (int) LanternHostCycle.dread(p));
		assertNotNull(SoulDataHelper.get(p).orElseThrow().ownedMemory(LightsBeyond.LANTERN));
		assertTrue(p.m_150109_().m_18947_(ModItems.CORRUPTED_SOUL_SHARD.get()) >= 3);
		// The Lantern Host state is reset so later tests on the shared Host start fresh.
		HOST.run("/ss lanternhost reset");
	}
}
