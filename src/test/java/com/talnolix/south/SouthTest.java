package com.talnolix.south;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 70-71: the voyage south, its blizzards, the campaign's outposts and the evacuation. */
class SouthTest {
	private static final Host HOST = Host.boot();

	/** Job 70: /ss south go crosses to the Southern Quadrant, a blizzard rises there, /ss south home returns. */
	@Test
	void goBlizzardAndHome() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss rank set Dev awakened");
		HOST.run("/ss south go");
		assertEquals(SouthernQuadrant.DIMENSION, p.m_9236_().m_46472_());
		assertTrue(HOST.run("/south").contains("You are in the Southern Quadrant."));
		HOST.run("tick 1");
		HOST.run("/ss south blizzard");
		// The blizzard does not rise at once. This waits up to 20 rounds of 20 ticks for it.
		for (int i = 0; i < 20 && !SouthernQuadrant.blizzard(HOST.server()); i++) HOST.run("tick 20");
		assertTrue(SouthernQuadrant.blizzard(HOST.server()));
		HOST.run("/ss south home");
		assertEquals(Level.f_46428_, p.m_9236_().m_46472_());
	}

	/** Job 71: an outpost falls and is retaken; evacuated people open the next region. */
	@Test
	void outpostFallRetakeAndEvacuation() {
		// Fallen outposts are server-wide state, keyed by the outpost's name.
		HOST.run("/ss south fall windbreak");
		assertTrue(Campaign.fallen(HOST.server(), "windbreak"));
		HOST.run("/ss south retake windbreak");
		assertFalse(Campaign.fallen(HOST.server(), "windbreak"));
		// The count may carry over from earlier runs, so only the rise of 20 is checked.
		int before = Evacuation.count(HOST.server());
		HOST.run("/ss south evacuated 20");
		assertEquals(before + 20, Evacuation.count(HOST.server()));
		assertFalse(HOST.run("/south").contains("The Deep South (locked)"));
	}
}
