package com.talnolix.party;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.Host;

class PartiesTest {
	private static final Host HOST = Host.boot();
	/**
	 * Alex joins once when the class loads and stays online for every test.
	 */
	private static final ServerPlayer ALEX = join();

	private static ServerPlayer join() {
		HOST.run("join Alex");
		return HOST.server().m_6846_().m_11255_("Alex");
	}

	/** Runs a console line and returns what Dev was told by it (what Alex got is printed after "[Alex] "). */
	private static List<String> dev(String line) {
		// Lines for Alex carry the "[Alex] " prefix, so dropping them leaves only Dev's.
		return HOST.run(line).stream().filter(l -> !l.startsWith("[Alex] ")).toList();
	}

	/** Runs a command typed by Alex and returns what Alex was told by it. */
	private static List<String> alex(String command) {
		// substring(7) drops the seven-character "[Alex] " prefix.
		return HOST.run("as Alex /" + command).stream().filter(l -> l.startsWith("[Alex] ")).map(l -> l.substring(7)).toList();
	}

	/** Job 37: /party invite Alex, Alex accepts, /party list shows both, /party leave breaks it up. */
	@Test
	void inviteAcceptListLeave() {
		assertEquals(List.of("You invited Alex to your party."), dev("/party invite Alex"));
		// The invite must be Alex's latest message and must start with the inviter's name.
		assertTrue(ALEX.messages().get(ALEX.messages().size() - 1).getString().startsWith("Dev"));
		assertEquals(List.of("Alex joined the party."), alex("party accept"));
		assertTrue(Parties.sameParty(HOST.player().m_20148_(), ALEX.m_20148_()));
		List<String> list = dev("/party list");
		assertTrue(list.stream().anyMatch(l -> l.startsWith("Your party (2 / ")), list.toString());
		assertTrue(list.containsAll(List.of(" ★ Dev", " • Alex")), list.toString());
		// Both players leave so the next test starts with no party.
		HOST.run("/party leave");
		alex("party leave");
		assertNull(Parties.of(HOST.player().m_20148_()));
	}

	/** Refusals: inviting yourself, accepting with no invite, inviting or kicking as a plain member, acting with no party. */
	@Test
	void partyRefusals() {
		assertEquals(List.of("You cannot invite yourself."), dev("/party invite Dev"));
		assertEquals(List.of("You have no pending party invite."), alex("party accept"));
		HOST.run("/party invite Alex");
		alex("party accept");
		assertEquals(List.of("Only the party leader can do that."), alex("party invite Dev"));
		assertEquals(List.of("Only the party leader can do that."), alex("party kick Dev"));
		// The count is taken before the kick, so the first new message is the one checked.
		int seen = ALEX.messages().size();
		HOST.run("/party kick Alex");
		assertEquals("You were removed from the party.", ALEX.messages().get(seen).getString());
		assertEquals(List.of("You are not in a party."), dev("/party kick Alex")); // the party of one was disbanded
		// Alex, too, is left with no party after the kick.
		assertEquals(List.of("You are not in a party."), alex("party leave"));
	}
}
