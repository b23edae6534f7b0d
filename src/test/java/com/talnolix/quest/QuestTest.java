package com.talnolix.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.Host;

class QuestTest {
	private static final Host HOST = Host.boot();
	private static final ResourceLocation HOUND_CULL = new ResourceLocation("shadowslave", "side/hound_cull");

	private static SoulData data() { return SoulDataHelper.get(HOST.player()).orElseThrow(); }
	private static SoulData alex() { return SoulDataHelper.get(HOST.server().m_6846_().m_11255_("Alex")).orElseThrow(); }

	/** Job 85: /journal opens the journal; an admin completes a side job (paid) and resets the log. */
	@Test
	void journalCompleteAndReset() {
		HOST.run("/journal");
		// The screen shown after /journal must be the journal.
		assertTrue(HOST.run("screen").contains("Journal"));
		long coins = data().getCoins();
		HOST.run("/ss quests complete Dev shadowslave:side/hound_cull");
		assertTrue(data().getQuests().isDone(HOUND_CULL));
		// Completing hound_cull pays 30 coins.
		assertEquals(coins + 30, data().getCoins());
		HOST.run("/ss quests reset Dev");
		assertFalse(data().getQuests().isDone(HOUND_CULL));
	}

	/** Job 85 rules: complete refuses unknown and goal ids; a side job needs its giver in reach. */
	@Test
	void refusals() {
		assertEquals(List.of("Unknown quest: shadowslave:nope"), HOST.run("/ss quests complete Dev shadowslave:nope"));
		// A goal id exists but is refused by complete, with the same reply as an unknown id.
		assertEquals(List.of("Unknown quest: shadowslave:goal/the_great_hunt"), HOST.run("/ss quests complete Dev shadowslave:goal/the_great_hunt"));
		Quests.accept(HOST.player(), new ResourceLocation("shadowslave", "side/shore_scavengers"));
		// Dev is not near the giver, so the accept leaves the job inactive.
		assertFalse(data().getQuests().isActive(new ResourceLocation("shadowslave", "side/shore_scavengers")));
	}

	/** Job 86: an admin starts a server goal, a player's events fill the tally and the contributor is paid. */
	@Test
	void serverGoalTallyPaysContributor() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss quests goal start shadowslave:goal/nightmares_cleared");
		ServerGoals g = ServerGoals.get(HOST.server());
		assertEquals(new ResourceLocation("shadowslave", "goal/nightmares_cleared"), g.activeDef().id());
		long coins = data().getCoins();
		Quests.event(p, Quests.NIGHTMARE_CLEARED, 1);
		assertEquals(1, g.progress());
		assertEquals(1, g.contributed(p.m_20148_()));
		// Adding the full target on top of the 1 already counted reaches the goal, which ends it.
		Quests.event(p, Quests.NIGHTMARE_CLEARED, (int) g.target());
		assertNull(g.activeDef());
		// The contributor is paid 200 coins.
		assertEquals(coins + 200, data().getCoins());
		assertTrue(HOST.run("/ss quests goal stop").contains("No server goal is active."));
	}

	/** Job 86 rules: a helper offline when the goal is reached is paid once, at the next login; a stopped goal pays nobody. */
	@Test
	void offlineHelperPaidAtLogin() {
		HOST.run("join Alex");
		ServerPlayer alex = HOST.server().m_6846_().m_11255_("Alex");
		HOST.run("/ss quests goal start shadowslave:goal/nightmares_cleared");
		Quests.event(alex, Quests.NIGHTMARE_CLEARED, 1);
		HOST.run("leave Alex");
		// The balance is read while Alex is offline, so it shows the amount before payment.
		long coins = SoulDataHelper.get(alex).orElseThrow().getCoins();
		HOST.run("/ss quests goal finish");
		HOST.run("join Alex");
		assertEquals(coins + 200, alex().getCoins());
		HOST.run("leave Alex");
		// A second login must pay nothing more.
		HOST.run("join Alex");
		assertEquals(coins + 200, alex().getCoins());
		// stopped (not reached): nobody is paid
		HOST.run("/ss quests goal start shadowslave:goal/nightmares_cleared");
		// Alex is looked up again because the rejoin gave a new player object.
		Quests.event(HOST.server().m_6846_().m_11255_("Alex"), Quests.NIGHTMARE_CLEARED, 1);
		HOST.run("/ss quests goal stop");
		// A stopped goal pays nothing, even to someone who contributed.
		assertEquals(coins + 200, alex().getCoins());
		HOST.run("leave Alex");
	}
}
