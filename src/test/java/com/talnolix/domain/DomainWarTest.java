package com.talnolix.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 72-73: domain allegiance and the war seasons. */
class DomainWarTest {
	private static final Host HOST = Host.boot();

	/** Job 72: pledge to the Sword, gain standing, renounce; a re-pledge waits out the switch cooldown. */
	@Test
	void pledgeRepRenounce() {
		ServerPlayer p = HOST.player();
		HOST.run("/domain pledge sword");
		assertEquals(Domains.SWORD, Domains.of(p));
		// A second pledge to the same Domain is refused with a message, not treated as a switch.
		assertEquals(List.of("You are already sworn to that Domain."), HOST.run("/domain pledge sword"));
		HOST.run("/ss domain rep Dev 100");
		assertEquals(100, Domains.rep(p));
		// 100 standing reaches Retainer.
		assertEquals(Domains.Standing.RETAINER, Domains.standing(p));
		HOST.run("/domain renounce");
		// Renouncing leaves the Domain as an empty string, not null, and zeroes rep.
		assertEquals("", Domains.of(p));
		assertEquals(0, Domains.rep(p));
		HOST.run("/domain pledge song");
		// The pledge right after renouncing falls inside the switch cooldown, so the Domain stays
		// empty.
		assertEquals("", Domains.of(p), "the switch cooldown holds");
	}

	/** Job 73: a war season starts, a mercenary scores for Song, and Song wins at the end. */
	@Test
	void warSeasonMercScoreEnd() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss war start 28");
		assertTrue(War.active(HOST.server()));
		HOST.run("/war merc song");
		assertEquals(Domains.SONG, War.side(p));
		HOST.run("/ss war score Dev 50");
		// The mercenary's 50 points go to the side joined, Song.
		assertEquals(50, War.scores(HOST.server()).get(Domains.SONG));
		HOST.run("/ss war end");
		assertFalse(War.active(HOST.server()));
		// The season ending gives this player exactly one title.
		assertEquals(1, War.titles(p).size());
	}
}
