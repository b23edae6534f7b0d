/*
 * Runs /ss subcommands for the player Dev and checks both the reply lines and the stored SoulData,
 * covering edits, the /ss info summary and refusals. Each test ends with the soul reset for the
 * other tests on the shared Host.
 */
package com.talnolix.command;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 14: the soul admin command /ss. */
class SoulCommandTest {
	private static final Host HOST = Host.boot();

	/**
	 * Reads the soul afresh on each call; orElseThrow fails the test if the player has none.
	 */
	private static SoulData soul() {
		return SoulDataHelper.get(HOST.player()).orElseThrow();
	}

	/** Job 14: an admin sets rank, fragments, a memory and an Aspect, reads them with /ss info, clears the Aspect and resets. */
	@Test
	void adminEditsAndInspectsTheSoul() {
		HOST.run("/ss rank set Dev awakened");
		// Fragments are set to 100 and then 50 are added, which is why /ss info reports 150 of
		// 3000.
		HOST.run("/ss fragments set Dev 100");
		assertEquals(List.of("Gave Dev 50 shadow fragments."), HOST.run("/ss fragments add Dev 50"));
		HOST.run("/ss memory give Dev shadowslave:alphas_fang");
		assertNotNull(soul().ownedMemory(new ResourceLocation("shadowslave", "alphas_fang")));
		assertEquals(List.of("Set the Aspect of Dev to Memory Artisan."), HOST.run("/ss aspect set Dev shadowslave:memory_artisan"));
		// The info line must match in full, so any change to its wording or field order breaks
		// this check.
		assertEquals("Dev: rank Awakened, fragments 150/3000, Aspect Memory Artisan (pending none), infection undecided, origin undecided, clan -, nights slept 0, nightmare -, failures 0",
				HOST.run("/ss info").get(0));
		assertEquals(List.of("Cleared the Aspect of Dev."), HOST.run("/ss aspect clear Dev"));
		assertNull(soul().getAspect());
		HOST.run("/ss memory clear Dev");
		assertTrue(soul().getMemories().isEmpty());
		assertEquals(List.of("Reset the soul of Dev."), HOST.run("/ss reset Dev"));
		assertEquals(Rank.NONE, soul().getRank());
		assertEquals(0, soul().getFragments());
	}

	/** Refusals: an unknown rank or Aspect, infecting the infected. */
	@Test
	void refusals() {
		assertEquals(List.of("Unknown rank."), HOST.run("/ss rank set Dev bogus"));
		assertEquals(List.of("Unknown Aspect."), HOST.run("/ss aspect set Dev shadowslave:bogus"));
		// At sleeper rank Dev counts as infected, so infect is refused.
		HOST.run("/ss rank set Dev sleeper");
		assertEquals(List.of("Dev is already infected."), HOST.run("/ss infect Dev"));
		HOST.run("/ss reset Dev");
	}
}
