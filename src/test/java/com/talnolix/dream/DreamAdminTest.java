/*
 * Runs the operator's /ss dream subcommands on the player and checks the replies and dream state.
 * Per-target commands report how many players they acted on, so a refused action reports 0. After
 * each test the shore tests' wake-up helper runs so the next test starts outside the dream.
 */
package com.talnolix.dream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.dream.region.Regions;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 136-137: the operator's /ss dream commands. */
class DreamAdminTest {
	private static final Host HOST = Host.boot();

	@AfterEach
	void reset() { DreamShoreTest.wakeUp(HOST); }

	/** Job 136: per-target actions run on each target and report the count; a refused action counts 0. */
	@Test
	void playerStateActions() {
		ServerPlayer p = HOST.player();
		// Opening the gateway is refused here and counted as 0, while enter sends the player in
		// and reports 1.
		assertEquals(List.of("Opened the gateway for 0 players."), HOST.run("/ss dream open @p"));
		assertEquals(List.of("Sent 1 players into the Dream Realm."), HOST.run("/ss dream enter @p"));
		assertTrue(DreamRealm.isInDream(p));
		HOST.run("/ss dream giveshards @p");
		assertEquals(7, ShoreShards.claimed(SoulDataHelper.get(p).orElseThrow()));
		// A boss is marked slain directly so resetbosses has something to clear.
		DreamState.get(p).markBoss("barrow_king");
		HOST.run("/ss dream resetbosses @p");
		assertFalse(DreamState.get(p).bossSlain("barrow_king"));
		HOST.run("/ss dream leave @p");
		assertFalse(DreamRealm.isInDream(p));
		assertFalse(DreamState.get(p).active);
		HOST.run("/ss dream countdown @p");
		assertTrue(DreamRealm.daysLeft(p) > 0);
		HOST.run("/ss dream sigil @p");
		assertTrue(p.m_150109_().m_18949_(java.util.Set.of(DreamRegistry.SAINTS_SIGIL.get())));
	}

	/** Job 137: teleports, tide, reports and rebuild; an unknown region is refused. */
	@Test
	void travelAndDiagnostics() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss dream hub");
		assertTrue(DreamRealm.isInDream(p));
		assertTrue(ShoreLayout.inHub(p.m_20185_(), p.m_20189_()));
		HOST.run("/ss dream region bastion");
		assertEquals(Regions.BASTION, Regions.of(p));
		assertEquals(List.of("No region named nowhere."), HOST.run("/ss dream region nowhere"));
		HOST.run("/ss dream tide rise");
		// After tide rise the overworld time modulo 24000 must be 12900.
		assertEquals(12900, HOST.server().m_129783_().m_46468_() % 24000);
		assertTrue(HOST.run("/ss dream status").get(0).startsWith("Dev: in the dream"));
		assertTrue(HOST.run("/ss dream spawns").get(0).startsWith("Region "));
		assertTrue(HOST.run("/ss dream perf").get(0).startsWith("Building: average"));
		assertTrue(HOST.run("/ss dream rebuild 16").get(0).startsWith("Scheduled "));
		assertTrue(HOST.run("/ss dream gates").size() > 1);
	}
}
