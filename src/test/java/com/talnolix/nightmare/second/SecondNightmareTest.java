/*
 * Tests Second Nightmare play and its admin commands through the booted host: a gate that grows on
 * solid ground in the overworld and gathers a group, admin listing and forced starts, leaving as a
 * failure that brings a cooldown and a raid, and winning by slaying the arena guardian. Every test
 * works on the same host and the same player, Dev, so `reset` puts Dev back outside any run, ends
 * any raid and clears the cooldown and soul data. The group test also brings in a second player,
 * Alex, and tidies up after Alex itself.
 */
package com.talnolix.nightmare.second;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.nightmare.ModDimensions;
import com.talnolix.rift.RiftConfig;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 143-145: Nightmare seeds and gates, Second Nightmare runs and raids, and the nightmare admin commands. */
class SecondNightmareTest {
	private static final Host HOST = Host.boot();

	@AfterEach
	void reset() {
		ServerPlayer p = HOST.player();
		HOST.run("/nightmare leave");
		HOST.run("/nightmare raid stop");
		// Leaving counts as a failure and sets a cooldown, so the cooldown has to be cleared here
		// or the next test's start would be refused.
		HOST.run("tick 20"); // runs nobody is inside end on the next check
		SecondNightmare.clearCooldown(p);
		HOST.run("/ss reset Dev");
		p.m_21153_(p.m_21233_());
		p.f_19802_ = 0;
	}

	/** Job 143: a grown overworld gate is used; a nearby eligible player is invited, joins by /nightmare join, and the group enters one run. */
	@Test
	void gateCallGathersAGroup() {
		ServerPlayer p = HOST.player();
		ServerLevel overworld = HOST.server().m_129783_();
		// Finds where the tier 3 gate in slot 0 is meant to stand, so the ground can be laid
		// before it grows.
		BlockPos aim = OverworldGates.intended(overworld, 3, 0, OverworldGates.Data.get(overworld).slot(3, 0));
		// Lays a 33 by 33 square of one block state one level below that spot (dx and dz from -16
		// to 16), giving the gate solid ground.
		for (int dx = -16; dx <= 16; dx++) for (int dz = -16; dz <= 16; dz++) overworld.m_7731_(aim.m_7918_(dx, -1, dz), Blocks.f_50069_.m_49966_(), 3);
		HOST.run("tick 100");
		// `at` stays null until the gate has grown, so the assertNotNull below fails if 100 ticks
		// did not grow it.
		BlockPos gate = OverworldGates.Data.get(overworld).slot(3, 0).at;
		assertNotNull(gate, "the gate grows on solid ground");
		HOST.run("join Alex");
		ServerPlayer alex = HOST.server().m_6846_().m_11255_("Alex");
		// Puts both players just beside the gate, one block to either side on x, so Alex is near
		// enough to be invited.
		p.m_6021_(gate.m_123341_() + 1.5, gate.m_123342_(), gate.m_123343_() + 0.5);
		HOST.run("as Alex tp " + (gate.m_123341_() - 0.5) + " " + gate.m_123342_() + " " + (gate.m_123343_() + 0.5));
		HOST.run("/ss rank set Dev ascended");
		HOST.run("/ss rank set Alex ascended");
		HOST.run("/ss fragments set Dev 9000");
		HOST.run("/ss fragments set Alex 9000");
		String useSeed = "useon " + gate.m_123341_() + " " + gate.m_123342_() + " " + gate.m_123343_();
		// With the story gate on, using the seed is refused; the refusal is the second line of the
		// output, and no run starts.
		assertEquals("The Third Nightmare will not take you yet. Complete 10 more chapters of the Fractured Reliquary (0 of 10 done).", HOST.run(useSeed).get(1));
		assertFalse(SecondNightmare.inRun(p));
		RiftConfig.STORY_REQUIRE_THIRD.set(false); // the server setting that lifts the Riftbound story gate
		// With the gate lifted, the first use only sends the invite; Alex's copy is prefixed
		// "[Alex] " and names Dev.
		List<String> out = HOST.run(useSeed);
		assertTrue(out.stream().anyMatch(l -> l.startsWith("[Alex] ") && l.contains("Dev")), out.toString());
		HOST.run("as Alex /nightmare join");
		// Used again after Alex has joined, the gate takes the whole group into a run.
		HOST.run(useSeed);
		// Turns the setting back on at once so later tests see the story gate again.
		RiftConfig.STORY_REQUIRE_THIRD.set(true);
		assertTrue(SecondNightmare.inRun(p) && SecondNightmare.inRun(alex));
		// Both players map to the same run.
		assertEquals(SecondNightmare.Runs.get(HOST.server()).of(p.m_20148_()), SecondNightmare.Runs.get(HOST.server()).of(alex.m_20148_()));
		// The @AfterEach step only cleans up after Dev, so Alex's run, raid and cooldown are
		// cleared here.
		HOST.run("as Alex /nightmare leave");
		HOST.run("as Alex /nightmare raid stop");
		SecondNightmare.clearCooldown(alex);
	}

	/** Job 145: op lists gates and seeds, forces a run (a second start is refused) and lists it. */
	@Test
	void adminStartsAndListsRuns() {
		// The first gate listed is the tier 3 #0 overworld gate that the group test also uses.
		assertTrue(HOST.run("/nightmare gates").get(0).startsWith("overworld tier 3 #0: "));
		assertTrue(HOST.run("/nightmare seeds").stream().anyMatch(l -> l.startsWith("pale_steppe tier 2 #0: ")));
		assertEquals(List.of("Nothing to list."), HOST.run("/nightmare runs"));
		List<String> out = HOST.run("/nightmare start 42");
		assertTrue(out.contains("Started the Second Nightmare, Nightmare 42."), out.toString());
		assertEquals(ModDimensions.NIGHTMARE, HOST.player().m_9236_().m_46472_());
		// The listing line has the form "#<id> tier 2 number 42 stage 0 players 1 ...": a forced
		// start begins at stage 0 with only the caller.
		assertTrue(HOST.run("/nightmare runs").get(0).matches("#\\d+ tier 2 number 42 stage 0 players 1 .*"));
		assertEquals(List.of("You are already in a Nightmare."), HOST.run("/nightmare start 43"));
	}

	/** Job 144: leaving a run fails it: home again, a cooldown, and a raid follows the player out. */
	@Test
	void leavingFailsAndARaidFollows() {
		ServerPlayer p = HOST.player();
		// A leave with no run is refused before a run is started.
		assertEquals(List.of("You are not in a Nightmare."), HOST.run("/nightmare leave"));
		HOST.run("/nightmare start 42");
		List<String> out = HOST.run("/nightmare leave");
		assertTrue(out.contains("You left the Nightmare. It counts as a failure."), out.toString());
		assertEquals(Level.f_46428_, p.m_9236_().m_46472_());
		assertFalse(SecondNightmare.inRun(p));
		assertTrue(SecondNightmare.cooldownLeft(p) > 0);
		// The raid belongs to the player who failed and carries the run's tier and number.
		assertTrue(HOST.run("/nightmare raids").get(0).startsWith("#1 Dev: tier 2 number 42, coming"));
		assertEquals(List.of("The Nightmare Raid has been stopped."), HOST.run("/nightmare raid stop"));
		// Stopping again is refused, since the first stop ended the only raid.
		assertEquals(List.of("You are not leading a Nightmare raid."), HOST.run("/nightmare raid stop"));
	}

	/** Job 144: reaching the arena (summit objective) wakes the guardian; slaying it wins the run: rank, coins, home. */
	@Test
	void slayingTheGuardianWins() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss rank set Dev awakened");
		HOST.run("/nightmare start 42");
		SecondNightmare.Run run = SecondNightmare.Runs.get(HOST.server()).of(p.m_20148_());
		// Builds the plan again from the seed, tier and origin the run was started with, to learn
		// where its arena lies.
		NightmarePlan plan = NightmarePlan.generate(42, 2, run.origin);
		Vec3 c = Vec3.m_82539_(plan.arenaCentre);
		// Stands one block above the arena floor at its centre, which counts as reaching the
		// objective.
		p.m_6021_(c.f_82479_, plan.arenaFloor() + 1, c.f_82481_);
		HOST.run("tick 20");
		// Looks up the guardian by the id the run keeps; it exists only once the player has
		// reached the arena.
		LivingEntity boss = (LivingEntity) p.m_284548_().m_8791_(run.boss);
		assertNotNull(boss);
		boss.m_6469_(p.m_269291_().m_269075_(p), 100000);
		// Coins are read after the kill but before the win is handled, so the increase seen later
		// is the reward.
		long coins = SoulDataHelper.get(p).orElseThrow().getCoins();
		assertTrue(HOST.run("tick 80").contains("[title] Nightmare Conquered"));
		// Winning moves Dev from awakened up to ascended.
		assertEquals(Rank.ASCENDED, SoulDataHelper.get(p).orElseThrow().getRank());
		assertTrue(SoulDataHelper.get(p).orElseThrow().getCoins() > coins);
		assertEquals(Level.f_46428_, p.m_9236_().m_46472_());
	}
}
