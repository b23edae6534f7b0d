package com.talnolix.nightmare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.registry.ModEntities;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 140-142: the First Nightmare's gateway entry, its trial and the failure hunts. */
class FirstNightmareTest {
	/**
	 * One host is booted for the whole class, so anything a test leaves behind reaches the next
	 * test; reset() puts the player back after each one.
	 */
	private static final Host HOST = Host.boot();

	@BeforeAll
	static void settle() {
		HOST.run("tick 40"); // the spawn village is built and places the gateway
	}

	@AfterEach
	void reset() {
		ServerPlayer p = HOST.player();
		// Any run left open by a test is ended first, so the next test starts outside the
		// Nightmare.
		FirstNightmare.abandon(p, true);
		// Both persisted keys are removed so a lockout or retry set by a failure test cannot
		// refuse the start in a later test.
		p.getPersistentData().m_128469_("PlayerPersisted").m_128473_("shadowslave_spell_abandon_until");
		p.getPersistentData().m_128469_("PlayerPersisted").m_128473_("shadowslave_gate_retry");
		HOST.run("/ss reset Dev");
		p.m_21153_(p.m_21233_());
		p.f_19802_ = 0;
	}

	private static SoulData soul() {
		// orElseThrow fails the test at once if the player has no soul data.
		return SoulDataHelper.get(HOST.player()).orElseThrow();
	}

	/**
	 * Two ticks after the move let the server see the new position before the caller checks the
	 * stage.
	 */
	private static void at(double x, double y, double z) {
		HOST.player().m_6021_(x, y, z);
		HOST.run("tick 2");
	}

	private static List<Entity> tagged(String tag) {
		List<Entity> out = new java.util.ArrayList<>();
		// Only living entities with the tag count, so a slain boss or a removed pack member is not
		// counted.
		for (Entity e : HOST.player().m_284548_().m_8583_()) if (e.m_19880_().contains(tag) && e.m_6084_()) out.add(e);
		return out;
	}

	/** Job 140: an Aspirant who steps into the gateway shrine (built by /ss here) is pulled into the First Nightmare. */
	@Test
	void gatewayPullsAnAspirantIn() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss rank set Dev aspirant");
		HOST.run("/ss here");
		BlockPos gate = FirstGate.at(HOST.server());
		// The reply must be exactly one line, naming the same position FirstGate.at reports.
		assertEquals(List.of("The gateway stands at " + gate.m_123341_() + ", " + gate.m_123342_() + ", " + gate.m_123343_() + "."), HOST.run("/ss gateway"));
		HOST.run("tick 10"); // step out of the gate first, as /ss here asks
		p.m_6021_(gate.m_123341_() + 0.5, gate.m_123342_(), gate.m_123343_() + 0.5);
		List<String> out = HOST.run("tick 20");
		assertTrue(out.contains("The gateway pulls at your soul."), out.toString());
		assertTrue(out.contains("[Accept the Nightmare]   [Refuse]"), out.toString());
		HOST.run("/spell accept");
		assertEquals(ModDimensions.NIGHTMARE, p.m_9236_().m_46472_());
		assertTrue(soul().getNightmare().active);
	}

	/** Job 141: the run stashes the gear; climbing ledge to ledge to the summit spawns the Horned Beast; slaying it wins. */
	@Test
	void climbToTheSummitAndSlayTheBoss() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss rank set Dev aspirant");
		// Non-empty slots are counted before the start; the stash size must match this count.
		int carried = (int) p.m_150109_().f_35974_.stream().filter(s -> !s.m_41619_()).count();
		assertTrue(FirstNightmare.start(p));
		assertEquals(carried, soul().getNightmare().stash.size());
		assertNotNull(soul().getPendingAspect());
		BlockPos o = NightmareArena.originFor(HOST.server(), p.m_20148_());
		// Each ledge is an offset from this player's arena origin, and reaching one raises the
		// stage by one.
		at(o.m_123341_() + 53, 111, o.m_123343_());
		assertEquals(1, soul().getNightmare().stage);
		at(o.m_123341_() + 53, 121, o.m_123343_() - 45);
		assertEquals(2, soul().getNightmare().stage);
		// Reaching the summit is stage 3, which spawns the tagged boss looked up below.
		at(o.m_123341_() + NightmareArena.SUMMIT_X, NightmareArena.SUMMIT_Y + 1, o.m_123343_() + NightmareArena.SUMMIT_Z);
		assertEquals(3, soul().getNightmare().stage);
		List<Entity> boss = tagged("shadowslave.nightmare_boss");
		assertEquals(ModEntities.HORNED_BEAST.get(), boss.get(0).m_6095_());
		((LivingEntity) boss.get(0)).m_6469_(p.m_269291_().m_269075_(p), 100000);
		// Seventy ticks let the win finish before rank, aspect, exit and memory are checked.
		HOST.run("tick 70");
		assertEquals(Rank.SLEEPER, soul().getRank());
		assertNotNull(soul().getAspect());
		assertFalse(soul().getNightmare().active);
		assertFalse(FirstNightmare.isInNightmare(p));
		assertNotNull(soul().findMemory(com.talnolix.memory.Memories.HORN_OF_THE_PASS));
	}

	/** Jobs 141-142: dying in the run fails it: gear back, home again, a failure counted and a hunt pack let loose. */
	@Test
	void deathFailsTheRunAndReleasesAHunt() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss rank set Dev aspirant");
		int carried = (int) p.m_150109_().f_35974_.stream().filter(s -> !s.m_41619_()).count();
		p.m_6021_(500, 65, 500); // outside the spawn village, which keeps nightmare creatures out
		FirstNightmare.start(p);
		// Set to 2 so this death makes it 3, the count used by packSize and the message check.
		soul().getNightmare().failures = 2;
		p.m_6469_(p.m_269291_().m_269264_(), 1000);
		List<String> out = HOST.run("tick 2");
		assertEquals(Level.f_46428_, p.m_9236_().m_46472_());
		assertEquals(3, soul().getNightmare().failures);
		assertEquals(Rank.ASPIRANT, soul().getRank());
		// All carried items must be back in the inventory after the failure.
		assertEquals(carried, p.m_150109_().f_35974_.stream().filter(s -> !s.m_41619_()).count());
		assertEquals(FailureHunt.packSize(3), tagged("shadowslave.dormant_creature").size(), out.toString());
		// Only a substring "3" is matched, so any line carrying the count passes.
		assertTrue(out.stream().anyMatch(l -> l.contains("3")), out.toString());
		// The pack is removed so it cannot be counted in a later test.
		tagged("shadowslave.dormant_creature").forEach(Entity::m_146870_);
	}

	/** Job 142: the seventh failure abandons the rites 50 days; a start is refused meanwhile. */
	@Test
	void seventhFailureAbandonsTheRites() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss rank set Dev aspirant");
		p.m_6021_(500, 65, 500);
		FirstNightmare.start(p);
		// Six earlier failures make this death the seventh, the one that abandons the rites.
		soul().getNightmare().failures = 6;
		p.m_6469_(p.m_269291_().m_269264_(), 1000);
		assertTrue(HOST.run("tick 2").contains("You have failed too often. The Spell turns away from you for 50 days."));
		assertTrue(FailureHunt.isAbandoned(p));
		// A fresh abandonment must still have the full ABANDON_DAYS left.
		assertEquals(FailureHunt.ABANDON_DAYS, FailureHunt.abandonedDaysLeft(p));
		assertFalse(FirstNightmare.start(p));
		assertFalse(soul().getNightmare().active);
		tagged("shadowslave.dormant_creature").forEach(Entity::m_146870_);
	}
}
