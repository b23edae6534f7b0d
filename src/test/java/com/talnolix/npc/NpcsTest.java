package com.talnolix.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.south.SouthernQuadrant;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;
import org.junit.jupiter.api.Test;
import standin.Host;

class NpcsTest {
	private static final Host HOST = Host.boot();

	/** The harbour rises with its Harbour Master once a player has been near spawn for a while. */
	private static Villager master() {
		// The extra 200 ticks run only while no post exists, so later calls reuse the master
		// already built.
		if (Npcs.post(HOST.server(), SouthernQuadrant.HARBOUR_MASTER) == null) HOST.run("tick 200");
		return Npcs.find(HOST.server().m_129783_(), SouthernQuadrant.HARBOUR_MASTER);
	}

	/** Job 35: right-clicking a tagged villager (the Harbour Master) runs its dialogue instead of trading; it takes no harm. */
	@Test
	void taggedVillagerTalksAndCannotBeHurt() {
		ServerLevel overworld = HOST.server().m_129783_();
		Villager master = master();
		assertNotNull(master);
		// The player stands one block from the master so the interaction reaches it.
		HOST.run("tp " + master.m_20185_() + " " + master.m_20186_() + " " + (master.m_20189_() + 1));
		List<String> out = HOST.run("interact minecraft:villager");
		// subList(1, ...) skips the first reply line; only the dialogue and its button are
		// checked.
		assertEquals(List.of("A ship sails for the Southern Quadrant. Only the Awakened may board.", "[Sail south]"), out.subList(1, out.size()));
		float health = master.m_21223_();
		// A 10-point hit from the player must leave the master's health unchanged.
		master.m_6469_(HOST.player().m_269291_().m_269075_(HOST.player()), 10f);
		assertEquals(health, master.m_21223_());
	}

	/** The upkeep puts a wandered NPC back on its post and raises a new one where it went missing. */
	@Test
	void upkeepKeepsNpcsAtTheirPosts() {
		ServerLevel overworld = HOST.server().m_129783_();
		String id = SouthernQuadrant.HARBOUR_MASTER;
		Villager master = master();
		BlockPos post = Npcs.post(HOST.server(), id).pos();
		// The master is placed 10 blocks from its post for upkeep to correct.
		master.m_7678_(post.m_123341_() + 10, post.m_123342_(), post.m_123343_(), 0, 0);
		HOST.run("tick 100");
		// After 100 ticks of upkeep, the master must be within a bound of 4.0 from its post.
		assertTrue(master.m_20183_().m_123331_(post) <= 4.0);
		master.m_146870_();
		HOST.run("tick 100");
		Villager again = Npcs.find(overworld, id);
		assertNotNull(again);
		// assertNotSame proves upkeep raised a new villager rather than finding the removed one.
		assertNotSame(master, again);
	}
}
