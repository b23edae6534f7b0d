package com.talnolix.soul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;
import standin.Host;

class SoulCoreTest {
	private static final Host HOST = Host.boot();

	private static int fragments() {
		return SoulDataHelper.get(HOST.player()).orElseThrow().getFragments();
	}

	/** The player kills a fresh mob of that type with a blow from their hand. */
	private static Mob kill(EntityType<? extends Mob> type, String tag) {
		ServerPlayer p = HOST.player();
		Mob mob = type.m_20615_(p.m_284548_());
		mob.m_7678_(p.m_20185_() + 2, p.m_20186_(), p.m_20189_(), 0, 0);
		// The tag marks the mob as a summon. Kills of summons pay nothing.
		if (tag != null) mob.m_20049_(tag);
		p.m_284548_().m_7967_(mob);
		// Damage far above any mob's health, so the kill is one blow credited to the player.
		mob.m_6469_(p.m_269291_().m_269075_(p), 100000f);
		return mob;
	}

	/** Job 41: a Sleeper's kill feeds soul fragments from kill_essence data; rank and fragments reach the client. */
	@Test
	void killFeedsTheCoreAndSyncsTheClient() {
		HOST.run("/ss rank set Dev sleeper");
		HOST.run("/ss attributes clear Dev");   // an awakening may roll a fragment-gain attribute
		HOST.run("/ss fragments set Dev 0");
		double health = HOST.player().m_21051_(Attributes.f_22276_).m_22135_();
		assertTrue(kill(EntityType.f_20568_, null).m_21224_()); // an evoker: 12 in kill_essence/default.json
		// 12 base fragments times the Sleeper multiplier. The 1.0 delta absorbs rounding to a
		// whole count.
		assertEquals(12 * KillEssence.rankMultiplier(Rank.SLEEPER), fragments(), 1.0);
		// The client copy is updated on a tick, so it is read only after one.
		HOST.run("tick 1");
		SoulData client = SoulDataHelper.get(HOST.localPlayer()).orElseThrow();
		assertEquals(Rank.SLEEPER, client.getRank());
		assertEquals(fragments(), client.getFragments());
		HOST.run("/ss rank set Dev awakened");
		// Rising from Sleeper to Awakened raises max health.
		assertTrue(HOST.player().m_21051_(Attributes.f_22276_).m_22135_() > health);
	}

	/** No pay for the uninfected, for summons, or past a full core; the core stops at its capacity. */
	@Test
	void killsThatPayNothing() {
		HOST.run("/ss rank set Dev none");
		HOST.run("/ss fragments set Dev 0");
		kill(EntityType.f_20568_, null);
		assertEquals(0, fragments());
		HOST.run("/ss rank set Dev sleeper");
		kill(EntityType.f_20568_, "shadowslave.summon");
		assertEquals(0, fragments());
		int cap = SoulStats.capacity(Rank.SLEEPER);
		// One below capacity: the next kill would pay 12 but stops at cap, and a kill made at cap
		// adds nothing.
		HOST.run("/ss fragments set Dev " + (cap - 1));
		kill(EntityType.f_20568_, null);
		assertEquals(cap, fragments());
		kill(EntityType.f_20568_, null);
		assertEquals(cap, fragments());
		// Reset so later tests in the shared host start with an empty core.
		HOST.run("/ss fragments set Dev 0");
	}
}
