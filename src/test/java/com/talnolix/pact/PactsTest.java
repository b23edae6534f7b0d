package com.talnolix.pact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.hope.OldGods;
import java.util.List;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;
import standin.Host;

class PactsTest {
	private static final Host HOST = Host.boot();

	/** Job 36: a Divine soul swears a pact with /pact take rime and gains its armour; ss pact clear revokes it. */
	@Test
	void divineSwearsAndAdminClears() {
		// Any pact from an earlier test is cleared first, because a second pact is refused.
		HOST.run("/ss pact Dev clear");
		HOST.run("/ss rank set Dev divine");
		// The armour is read before the pact, so the boon is checked as +4 on top of it.
		double armor = HOST.player().m_21051_(Attributes.f_22284_).m_22135_();
		assertEquals(List.of("You swear a pact with Rime. Boon: +4 armor; attackers are slowed."), HOST.run("/pact take rime"));
		assertEquals(OldGods.Patron.RIME, Pacts.pact(HOST.player()));
		// A tolerance of 1e-9 absorbs rounding in the double comparison.
		assertEquals(armor + 4, HOST.player().m_21051_(Attributes.f_22284_).m_22135_(), 1e-9);
		assertTrue(HOST.run("/pact").get(0).startsWith("You are sworn to Rime."));
		HOST.run("/ss pact Dev clear");
		assertNull(Pacts.pact(HOST.player()));
		assertEquals(armor, HOST.player().m_21051_(Attributes.f_22284_).m_22135_(), 1e-9);
	}

	/** Refusals: below Divine, a god rather than a daemon, a name that is no patron, and a second pact. */
	@Test
	void pactsAreRefused() {
		HOST.run("/ss pact Dev clear");
		HOST.run("/ss rank set Dev supreme");
		// A supreme soul is refused even though it passed the rank change.
		assertEquals(List.of("Only a Divine soul may swear a pact."), HOST.run("/pact take mirage"));
		HOST.run("/ss rank set Dev divine");
		assertEquals(List.of("That is not a daemon that takes pacts."), HOST.run("/pact take sun"));
		assertEquals(List.of("That is not a daemon that takes pacts."), HOST.run("/pact take nobody"));
		// This first pact succeeds and makes the next take a second pact.
		HOST.run("/pact take mirage");
		assertEquals(List.of("You are already bound by a pact."), HOST.run("/pact take weaver"));
		HOST.run("/ss pact Dev clear");
	}
}
