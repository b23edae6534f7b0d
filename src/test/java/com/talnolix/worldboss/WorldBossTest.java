package com.talnolix.worldboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.entity.ArgentEmperor;
import java.util.List;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 146, 148: world bosses and haunts, through their op commands. */
class WorldBossTest {
	private static final Host HOST = Host.boot();

	/** Job 146: op summons the Argent Emperor on the player; it enters the world, announced. */
	@Test
	void argentEmperorDescends() {
		List<String> out = HOST.run("/ss worldboss spawn argent");
		assertTrue(out.get(0).startsWith("The Argent Emperor descends upon Dev at X "), out.toString());
		int bosses = 0;
		// Exactly one living ArgentEmperor must exist, so a leftover from an earlier summon would
		// fail the count.
		for (Entity e : HOST.player().m_284548_().m_8583_()) if (e instanceof ArgentEmperor a && a.m_6084_()) bosses++;
		assertEquals(1, bosses);
		assertTrue(HOST.run("/ss worldboss status").get(0).startsWith("Day 0. Next arrival on day 0."));
	}

	/** Job 148: the haunt cycle lists the seven haunts, the first waiting for prey and the rest resting. */
	@Test
	void hauntCycleStatus() {
		List<String> out = HOST.run("/ss haunt");
		assertEquals(7, out.size());
		// Line order is fixed: the first listed haunt is the one waiting for prey.
		assertTrue(out.get(0).startsWith("The Night Visitor "), out.toString());
		// Every line must be either waiting for prey or resting for a whole number of days.
		assertTrue(out.stream().allMatch(l -> l.endsWith(" is waiting for prey.") || l.matches(".* rests for \\d+ more days\\.")), out.toString());
	}
}
