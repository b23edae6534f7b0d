/*
 * Tests echoes: kills by a Sleeper capture hostile mobs into the soul's echo list, capture stops
 * below Sleeper and at six echoes, and captured echoes are summoned, dismissed, handed a memory
 * and ridden. Soul Sea actions are sent as client packets and followed by an empty host run so the
 * server handles them before the test reads the result. Each test clears the echo list before and
 * after, since the player and its soul data are shared.
 */
package com.talnolix.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.talnolix.TalnoLix;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.SoulSeaActionPacket;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 57-58: echoes captured from kills, summoned, geared and ridden. */
class EchoesTest {
	private static final Host HOST = Host.boot();

	private static SoulData data() { return SoulDataHelper.get(HOST.player()).orElseThrow(); }

	/**
	 * Each zombie spawns 2 blocks from the player and takes 1000 damage credited to the player, so
	 * each counts as a player kill.
	 */
	private static void killZombies(int n) {
		ServerPlayer p = HOST.player();
		for (int i = 0; i < n; i++) {
			Zombie z = EntityType.f_20501_.m_20615_(p.m_284548_());
			z.m_7678_(p.m_20185_() + 2, p.m_20186_(), p.m_20189_(), 0, 0);
			p.m_284548_().m_7967_(z);
			z.m_6469_(p.m_269291_().m_269075_(p), 1000f);
		}
	}

	/** Job 57 rules: no capture below Sleeper, and none once the book holds six echoes. */
	@Test
	void captureGates() {
		data().getEchoes().clear();
		HOST.run("/ss rank set Dev aspirant");
		// Aspirant is below Sleeper, so 150 kills must capture nothing.
		killZombies(150);
		assertEquals(0, data().getEchoes().size());
		HOST.run("/ss rank set Dev sleeper");
		// Six given spider echoes fill the book, so later kills must leave the count at 6.
		for (int i = 0; i < 6; i++) HOST.run("/ss echo give Dev minecraft:spider");
		killZombies(150);
		assertEquals(6, data().getEchoes().size());
		data().getEchoes().clear();
	}

	/** Job 57: a Sleeper who kills hostile mobs sooner or later captures one as an echo, and summons it. */
	@Test
	void killCapturesAnEchoThatCanBeSummoned() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss rank set Dev sleeper");
		data().getEchoes().clear();
		// Kills one zombie at a time and stops at the first capture or after 300 tries, so exactly
		// one echo is expected.
		for (int i = 0; i < 300 && data().getEchoes().isEmpty(); i++) killZombies(1);
		assertEquals(1, data().getEchoes().size());
		ModNetwork.sendToServer(new SoulSeaActionPacket(SoulSeaActionPacket.Action.SUMMON_ECHO, 0));
		HOST.run(""); // the server handles it on its own turn
		// Echoes.findEchoes lists the player's summoned echo mobs; one must be present after the
		// summon.
		assertEquals(1, Echoes.findEchoes(p).size());
		dismiss(0);
		data().getEchoes().clear();
	}

	/**
	 * Each sends the packet and runs the host once so the server has handled it when the helper
	 * returns.
	 */
	private static void summon(int i) { ModNetwork.sendToServer(new SoulSeaActionPacket(SoulSeaActionPacket.Action.SUMMON_ECHO, i)); HOST.run(""); }
	private static void dismiss(int i) { ModNetwork.sendToServer(new SoulSeaActionPacket(SoulSeaActionPacket.Action.DISMISS_ECHO, i)); HOST.run(""); }

	/** Job 58: a memory lent to an own echo (sneak-click) is worn; clicking a mountable echo empty-handed rides it. */
	@Test
	void gearAndRide() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss rank set Dev sleeper");
		data().getEchoes().clear();
		HOST.run("/ss echo give Dev minecraft:zombie");
		HOST.run("/ss echo give Dev minecraft:spider");
		HOST.run("/ss memory give Dev " + TalnoLix.id("ashen_spear"));
		summon(0);
		Mob zombie = Echoes.findEchoes(p).get(0);
		p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		// No separate run follows this packet: the next host command processes it before the
		// sneaking interaction.
		ModNetwork.sendToServer(new SoulSeaActionPacket(SoulSeaActionPacket.Action.SUMMON_MEMORY, data().getMemories().indexOf(data().findMemory(TalnoLix.id("ashen_spear")))));
		HOST.run("sneak on");
		try {
			// Sneak-interacting with the own zombie echo lends the memory, which EchoGear.held
			// must then report on echo entry 0.
			HOST.run("interact minecraft:zombie");
		} finally {
			HOST.run("sneak off");
		}
		assertEquals(List.of(TalnoLix.id("ashen_spear")), EchoGear.held(data().getEchoes().get(0)));
		dismiss(0);

		summon(1);
		// With the zombie dismissed, the spider is the only summoned echo, hence get(0).
		Mob spider = Echoes.findEchoes(p).get(0);
		p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		HOST.run("interact minecraft:spider");
		assertSame(spider, p.m_20202_());
		// Dismounts before the spider is dismissed.
		p.m_8127_();
		dismiss(1);
		data().getEchoes().clear();
	}
}
