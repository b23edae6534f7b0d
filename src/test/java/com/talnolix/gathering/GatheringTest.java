/*
 * The Gathering's server-wide effort meter, lanterns, Last Defence and White Gates are driven by
 * admin commands and read back through Gathering's static queries. That state outlives a test, so
 * the effort test resets before and after itself.
 */
package com.talnolix.gathering;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 27: the Gathering. */
class GatheringTest {
	private static final Host HOST = Host.boot();

	/** Job 27: effort (admin add, a slain Unnamed) lights lanterns on the shared meter; /gathering shows it; ss gathering reset clears it. */
	@Test
	void effortLightsLanterns() {
		MinecraftServer server = HOST.server();
		HOST.run("/ss gathering reset");
		assertEquals(List.of("Effort is now 100."), HOST.run("/ss gathering add 100"));
		assertEquals(100, Gathering.effort(server));
		// Adding 300 takes effort from 100 to 400, enough to light the first of 7 lanterns.
		List<String> lit = HOST.run("/ss gathering add 300");
		assertTrue(lit.contains("The first lantern has been lit!"), lit::toString);
		assertEquals(1, Gathering.lanterns(server));
		ServerPlayer p = HOST.player();
		HOST.run("spawn minecraft:zombie");
		// Picks the first live non-NPC mob within 6 blocks of the player, the zombie just spawned;
		// tagging it Unnamed makes its death count as effort.
		Mob unnamed = p.m_284548_().m_6443_(Mob.class, p.m_20191_().m_82400_(6), m -> m.m_6084_() && !(m instanceof net.minecraft.world.entity.npc.Npc)).get(0);
		unnamed.m_20049_(Unnamed.TAG);
		// 1000 damage from the player kills it, pushing effort past 400.
		unnamed.m_6469_(p.m_269291_().m_269075_(p), 1000f);
		assertTrue(Gathering.effort(server) > 400);
		assertEquals("The Gathering: " + Gathering.effort(server) + " of 2100 effort, 1 of 7 lanterns lit", HOST.run("/gathering").get(0));
		HOST.run("/ss gathering reset");
		assertEquals(0, Gathering.effort(server));
		assertEquals(0, Gathering.lanterns(server));
	}

	/** Job 27: the Last Defence starts and stops by admin command; a White Gate opens. */
	@Test
	void defenceAndWhiteGate() {
		MinecraftServer server = HOST.server();
		assertTrue(HOST.run("/ss gathering defence start").contains("The Last Defence begins! Slay 25 creatures together to hold."));
		assertTrue(Gathering.defenceRunning(server));
		HOST.run("/ss gathering defence stop");
		assertFalse(Gathering.defenceRunning(server));
		assertTrue(HOST.run("/ss gathering whitegate").stream().anyMatch(l -> l.startsWith("Opened White Gate #")));
		assertTrue(HOST.run("/gathering").stream().anyMatch(l -> l.startsWith("A White Gate is open at ")));
	}
}
