package com.talnolix.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.registry.ModItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 78-79: overworld Gates, and the Hunters' Hall bounties that open them. */
class GateTest {
	private static final Host HOST = Host.boot();

	/**
	 * The newest gate is taken as the last in the iteration order of gates; with no gates, get(-1)
	 * throws.
	 */
	private static Gate last() {
		List<Gate> all = List.copyOf(GateData.get(HOST.server()).gates.values());
		return all.get(all.size() - 1);
	}

	/** Job 78: an admin-opened Gate is entered and closed (the party paid and sent back); another breaks and spills. */
	@Test
	void openEnterCloseAndBreak() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss rank set Dev awakened");
		HOST.run("/ss gate open Dev fallen great");
		Gate g = last();
		assertTrue(g.great);
		HOST.run("/ss gate enter " + g.id);
		assertEquals(GateRoom.DIMENSION, p.m_9236_().m_46472_());
		// The balance is read inside the gate, so any rise shows the pay for closing it.
		long coins = Wallet.balance(p, Currency.COINS);
		HOST.run("/ss gate close " + g.id);
		assertEquals(Gate.State.CLOSED, g.state);
		assertEquals(Level.f_46428_, p.m_9236_().m_46472_());
		assertTrue(Wallet.balance(p, Currency.COINS) > coins);

		// A dormant gate without "great", opened only to be broken.
		HOST.run("/ss gate open Dev dormant");
		Gate b = last();
		assertTrue(HOST.run("/ss gate break " + b.id).get(0).startsWith("A gate has broken!"));
		assertEquals(Gate.State.BROKEN, b.state);
	}

	/** Job 78: a Great Gate's halls are joined: each onward passage opens into the next hall's near wall. */
	@Test
	void greatGateHallsAreJoined() {
		HOST.run("/ss rank set Dev awakened");
		HOST.run("/ss gate open Dev fallen great");
		Gate g = last();
		HOST.run("/ss gate enter " + g.id);
		ServerLevel pocket = GateRoom.level(HOST.server());
		// k starts at 1 because each hall after the first must be open one block past the
		// half-width on its near side, one block up; messages count halls from 1, hence k + 1.
		for (int k = 1; k < g.halls(); k++) {
			BlockPos near = GateRoom.hall(g.slot, k).m_7918_(0, 1, -GateRoom.HALF - 1);
			assertTrue(pocket.m_8055_(near).m_60795_(), "hall " + (k + 1) + " opens onto the passage");
		}
		HOST.run("/ss gate close " + g.id);
	}

	/** Job 79: a bounty taken at the Hall opens its gate away from spawn; closing it pays the bounty's sigils. */
	@Test
	void bountyGateOpensAndPays() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss rank set Dev awakened");
		// The Hall is built beside the origin, and the player must stand there to use the board.
		p.m_6021_(0, 64, 0);
		Hunters.hallBuilt(HOST.server(), new BlockPos(2, 64, 0), new BlockPos(0, 64, 2), Direction.NORTH);
		List<String> board = HOST.run("interact minecraft:villager");
		assertTrue(board.contains("The Hunters' Board"), board.toString());
		HOST.run("/hunters take 1");
		assertTrue(HOST.run("/hunters take 2").get(0).startsWith("You already have a contract."));
		// Moving 300 blocks away before the ticks lets the bounty gate open away from spawn.
		p.m_6021_(300, 64, 300);
		HOST.run("tick 40");
		Gate g = last();
		assertEquals(p.m_20148_(), g.bountyFor);
		int sigils = p.m_150109_().m_18947_(ModItems.GATE_SIGIL.get());
		HOST.run("/ss gate enter " + g.id);
		List<String> out = HOST.run("/ss gate close " + g.id);
		// More than one extra sigil means the close reward plus the bounty's own sigils.
		assertTrue(p.m_150109_().m_18947_(ModItems.GATE_SIGIL.get()) > sigils + 1, "the bounty's sigils on top");
		// No reward line may name an empty item.
		assertFalse(out.toString().contains("Air"), out.toString());
		p.m_6021_(0, 64, 0);
	}

	/** Job 79 rules: bounties are signed only at the Master, and only by the Awakened. */
	@Test
	void bountyRefusals() {
		ServerPlayer p = HOST.player();
		// 500, 500 is away from the Master, so the take is refused before any rank check.
		p.m_6021_(500, 64, 500);
		assertTrue(HOST.run("/hunters take 3").get(0).startsWith("Speak to the Master of the Hunters' Hall."));
		p.m_6021_(0, 64, 0);
		Hunters.hallBuilt(HOST.server(), new BlockPos(2, 64, 0), new BlockPos(0, 64, 2), Direction.NORTH);
		HOST.run("/ss rank set Dev sleeper");
		assertEquals(List.of("The board's bounties are for Awakened souls and above."), HOST.run("/hunters take 3"));
		// Restores the rank that later tests expect.
		HOST.run("/ss rank set Dev awakened");
	}
}
