package com.talnolix.rung;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;
import standin.Host;

class LadderTest {
	private static final Host HOST = Host.boot();

	/** Job 38: reaching Divine is recorded and announced; /ladder lists the soul, /door shows the readiness checklist. */
	@Test
	void divineSoulIsCountedAndDoorChecklistShown() {
		HOST.run("/ss rank set Dev sleeper");
		HOST.run("tick 100");
		HOST.run("/ss rank set Dev divine");
		// The announcement appears on a tick after the rank change, not from the command itself.
		assertTrue(HOST.run("tick 100").contains("Dev has become Divine. Divine souls in this world: 1."));
		// The count and Dev's 6 keys are listed; the checklist below also shows 6 / 6.
		assertTrue(HOST.run("/ladder").contains("  Divine: 1  (Dev ⚷6)"));
		assertEquals(List.of("The Seventh Door: are you ready?", "  ✔ Rank: Divine (Divine needed)", "  ✔ Keys held: 6 / 6",
				"  ✘ Hold the seventh key", "  ✔ Party of 1 (at most 10)", "  ✘ Lanterns lit: 0 / 7", "3 of 5 conditions met."),
				HOST.run("/door"));
	}

	/** The door will not open away from it, and an unready soul fails the rank and keys checks. */
	@Test
	void doorRefusesTheUnready() {
		// Dev is not at the door in the Empty, so opening is refused before any checklist.
		assertEquals(List.of("You must stand before the door in the Empty."), HOST.run("/door open"));
		HOST.run("/ss keys Dev clear");
		HOST.run("/ss rank set Dev none");
		List<String> out = HOST.run("/door");
		// With no rank and no keys, only 1 of the 5 checks passes.
		assertTrue(out.containsAll(List.of("  ✘ Rank: Uninfected (Divine needed)", "  ✘ Keys held: 0 / 6", "1 of 5 conditions met.")), out.toString());
	}
}
