package com.talnolix.duel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import com.talnolix.network.StakeActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 22: duels and the PvP guard. */
class DuelTest {
	private static final Host HOST = Host.boot();
	/**
	 * Alex joins once for the class; both tests share Alex and Dev.
	 */
	private static final ServerPlayer ALEX;

	static {
		HOST.run("join Alex");
		// Placed 3 blocks from Dev, so both stand on the ground.
		HOST.run("as Alex tp 3 -60 0");   // on the ground beside Dev: a joined player falls
		ALEX = HOST.server().m_6846_().m_11255_("Alex");
		// 600 ticks let the village, with its arena, finish building before any duel.
		HOST.run("tick 600");   // the spawn village, with the duel arena, is built in steps
	}

	/**
	 * Forge's post returns true when a listener cancelled the event, so true here means the attack
	 * goes through.
	 */
	private static boolean hits(ServerPlayer from, ServerPlayer to) {
		return !MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(to, to.m_269291_().m_269075_(from), 2f));
	}

	/** Job 22: /duel Alex, Alex accepts, they may hit each other (nobody else), Dev forfeits: Alex's rating rises, then a cooldown. */
	@Test
	void duelIsFoughtAndRated() {
		assertEquals("You challenged Alex to a duel.", HOST.run("/duel Alex").get(0));
		// A challenge alone does not allow hits.
		assertFalse(hits(ALEX, HOST.player()));
		HOST.run("as Alex /duel accept");
		assertTrue(Duels.inDuel(HOST.player().m_20148_()));
		// Both players confirm stake 0; the duel starts only once the two have confirmed.
		DuelStakes.onAction(HOST.player(), StakeActionPacket.Action.CONFIRM, 0);
		DuelStakes.onAction(ALEX, StakeActionPacket.Action.CONFIRM, 0);
		HOST.run("tick 100");
		assertEquals(ALEX.m_20148_(), Duels.opponent(HOST.player().m_20148_()));
		assertTrue(hits(ALEX, HOST.player()));
		HOST.run("/duel forfeit");
		HOST.run("tick 100");
		assertFalse(Duels.inDuel(HOST.player().m_20148_()));
		// Winning by forfeit raises Alex's rating to a value starting with 10.
		assertTrue(HOST.run("/duel rating Alex").get(0).startsWith("Alex: rating 10"), HOST.run("/duel rating Alex")::toString);
		assertFalse(hits(ALEX, HOST.player()));
		// The cooldown refuses a new challenge right after the fight.
		assertEquals(List.of("You fought too recently to duel Alex. Wait a little."), HOST.run("/duel Alex"));
	}

	/** Refusals: accepting with no challenge, forfeiting outside a duel. */
	@Test
	void refusals() {
		assertEquals(List.of("No one has challenged you."), HOST.run("/duel accept"));
		assertEquals(List.of("You are not in a duel."), HOST.run("/duel forfeit"));
	}
}
