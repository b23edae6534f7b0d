/*
 * Drives the second Aspect through the test host's item uses, key presses and /riftbound second
 * commands, then reads the binding back with DualAspect.second. Both tests act on the same host
 * player. After each test the binding is cleared and the rank dropped to uninfected, so a rank or
 * binding left by one test cannot change the other's refusals, grants or cooldown suffixes.
 */
package com.talnolix.rift.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 166: the second (dual) Aspect, bound by a Second Relic and cast with its own cooldowns. */
class DualAspectTest {
	private static final Host HOST = Host.boot();

	@AfterEach
	void reset() {
		HOST.run("/riftbound second clear Dev");
		HOST.run("/ss rank set Dev uninfected");
	}

	/** Job 166: a relic binds only from Awakened; casting spends shared essence and starts the slot's cooldown. */
	@Test
	void relicBindsAtRankThenCasts() {
		ServerPlayer p = HOST.player();
		// The player is still below Awakened here, as the reset leaves them, so the relic reports
		// FAIL and nothing is bound.
		assertEquals(List.of("Used ssriftbound:stormglass_relic: FAIL", "Only a soul of rank Awakened or higher can hold a second Aspect."),
				HOST.run("use ssriftbound:stormglass_relic"));
		assertNull(DualAspect.second(p));
		HOST.run("/ss rank set Dev awakened");
		// Essence is filled before the cast so it can be paid and its drop measured against the
		// value read next.
		HOST.run("/ss essence fill Dev");
		assertEquals(List.of("Used ssriftbound:stormglass_relic: CONSUME", "A second Aspect settles into your soul: Tempest Vow."),
				HOST.run("use ssriftbound:stormglass_relic"));
		assertEquals(SecondAspects.TEMPEST.id(), DualAspect.second(p));
		// Using the same relic again is refused, so the binding stays TEMPEST.
		assertEquals(List.of("Used ssriftbound:stormglass_relic: FAIL", "This Aspect is already bound to you."), HOST.run("use ssriftbound:stormglass_relic"));
		HOST.run("spawn minecraft:zombie");
		float essence = SoulDataHelper.get(p).orElseThrow().getEssence();
		HOST.run("key key.ssriftbound.alt.second_cast");
		assertTrue(SoulDataHelper.get(p).orElseThrow().getEssence() < essence);
		// After the key-press cast, slot 1's line carries a (5s) suffix, the cooldown that cast
		// started.
		assertEquals(List.of("Second Aspect: Arc Strike (slot 1) (5s)"), HOST.run("/riftbound second cast"));
		// The next key moves the selection to slot 2, which has no suffix because it has not been
		// cast.
		assertEquals(List.of("Second Aspect: Static Veil (slot 2)"), HOST.run("key key.ssriftbound.alt.second_next"));
	}

	/** Job 166: op grant by key (unknown refused), a rebind starts cold, clear removes it; no binding is reported. */
	@Test
	void grantRebindAndClear() {
		assertEquals(List.of("You have no second Aspect."), HOST.run("/riftbound second cast"));
		assertEquals(List.of("Unknown second Aspect: nope"), HOST.run("/riftbound second grant Dev nope"));
		assertEquals(List.of("A second Aspect settles into your soul: Squall Regent.", "Bound squall_regent to Dev"),
				HOST.run("/riftbound second grant Dev squall_regent"));
		// A grant on an unbound soul starts no cooldown, so slot 2 shows no suffix.
		assertEquals(List.of("Second Aspect: Updraft (slot 2)"), HOST.run("/riftbound second next"));
		HOST.run("/riftbound second grant Dev dune_revenant");
		assertEquals(SecondAspects.DUNE.id(), DualAspect.second(HOST.player()));
		// Granting a different Aspect over an existing one is a rebind, so even the next slot
		// already shows the 300-second lock.
		assertTrue(HOST.run("/riftbound second next").get(0).endsWith("(300s)"), "a rebind locks every slot five minutes");
		HOST.run("/riftbound second clear Dev");
		// Once cleared, the bare command falls back to the no-binding message.
		assertEquals(List.of("You have no second Aspect."), HOST.run("/riftbound second"));
	}
}
