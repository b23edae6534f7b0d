package com.talnolix.aspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.aspect.behavior.MothKit;
import com.talnolix.client.HorrorClient;
import com.talnolix.client.moth.MothClient;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 120-121: horror screen state and transformed looks reach the player's client. */
class HorrorSyncTest {
	private static final Host HOST = Host.boot();

	/** Job 120: static, haze and curse seconds go to the client HUD on change; timers count down. */
	@Test
	void horrorStateReachesTheHud() {
		ServerPlayer p = HOST.player();
		HorrorSync.staticFor(p, 30);
		// A shorter call does not cut a longer one: 30 - 5 = 25 stays above 10, while 10 - 5 would
		// not.
		HorrorSync.staticFor(p, 10);
		HorrorSync.haze(p, true);
		HorrorSync.curseSeconds(p, 9);
		HOST.run("tick 5");
		assertTrue(HorrorClient.staticTicks > 10);
		assertTrue(HorrorClient.haze);
		assertEquals(9, HorrorClient.curseSeconds);
		// clearAspect drops static and haze; curse seconds are set to 0 on their own.
		HorrorSync.clearAspect(p);
		HorrorSync.curseSeconds(p, 0);
		// 40 ticks let every timer run out and the zeros reach the client.
		HOST.run("tick 40");
		assertEquals(0, HorrorClient.staticTicks);
		assertFalse(HorrorClient.haze);
		assertEquals(0, HorrorClient.curseSeconds);
	}

	/** Job 121: a Radiant Queen's moth HUD state is sent on the player tick; losing the aspect clears it and takes moth flight back. */
	@Test
	void mothHudAndFlightFollowTheAspect() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss rank set Dev divine");
		HOST.run("/ss aspect set Dev shadowslave:radiant_queen");
		HOST.run("tick 10");
		// Kind 2 while Radiant Queen; 0 once the aspect is gone.
		assertEquals(2, MothClient.state.kind());
		MothKit.grantFlight(p, "shadowslave_radiant_queen_flight");
		assertTrue(p.m_150110_().f_35936_);
		HOST.run("/ss aspect set Dev shadowslave:ember_heart");
		HOST.run("tick 10");
		assertEquals(0, MothClient.state.kind());
		assertFalse(p.m_150110_().f_35936_);
		// With no AfterEach in this class, the test resets Dev itself.
		HOST.run("/ss reset Dev");
	}
}
