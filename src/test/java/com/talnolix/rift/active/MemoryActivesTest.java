package com.talnolix.rift.active;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.network.ModNetwork;
import com.talnolix.network.SoulSeaActionPacket;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 165: Memory actives of equipped relics, listed by /riftbound ability and used by Alt+V. */
class MemoryActivesTest {
	/**
	 * Shared host for the class; the Memory and its cooldown persist after the test.
	 */
	private static final Host HOST = Host.boot();

	/** Job 165: with no summoned Memory nothing is listed; a summoned relic's active is listed, hits a foe and recharges. */
	@Test
	void summonedRelicActiveListsUsesAndRecharges() {
		ServerPlayer p = HOST.player();
		// The first line is a heading; with nothing summoned only the empty message follows it.
		assertEquals(List.of("Memory abilities", "You have no memory with an ability equipped."), HOST.run("/riftbound ability"));
		assertEquals(List.of("You have no memory with an ability equipped."), HOST.run("key key.ssriftbound.alt.memory_use"));
		HOST.run("/ss memory give Dev ssriftbound:abyssal_greatblade");
		ModNetwork.sendToServer(new SoulSeaActionPacket(SoulSeaActionPacket.Action.SUMMON_MEMORY, 0));
		HOST.run(""); // the server handles it on its own turn
		assertEquals(List.of(new ResourceLocation("ssriftbound", "abyssal_greatblade")), MemoryActives.equipped(p));
		assertEquals("Abyssal Greatblade - Cleave (Shadow)", HOST.run("/riftbound ability").get(1));
		// cleave hits in an arc ahead: face the zombie (spawned two blocks east)
		p.m_146922_(-90);
		HOST.run("spawn minecraft:zombie");
		LivingEntity zombie = null;
		// The last zombie found is the one checked.
		for (var e : p.m_284548_().m_8583_()) if (e instanceof net.minecraft.world.entity.monster.Zombie z) zombie = z;
		assertEquals(List.of("Abyssal Greatblade - Cleave (Shadow)"), HOST.run("key key.ssriftbound.alt.memory_use"));
		assertTrue(zombie.m_21223_() < zombie.m_21233_());
		// Using the active starts its recharge, so an immediate second use is refused with 13 s
		// left.
		assertEquals(List.of("Abyssal Greatblade - Cleave (Shadow) is recharging: 13 s left."), HOST.run("key key.ssriftbound.alt.memory_use"));
		// memory_next reports the same remaining time as the refusal.
		assertEquals(List.of("Abyssal Greatblade - Cleave (Shadow) (ready in 13 s)"), HOST.run("key key.ssriftbound.alt.memory_next"));
	}
}
