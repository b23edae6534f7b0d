package com.talnolix.booktwo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 12: True Names. */
class NameWordsTest {
	private static final Host HOST = Host.boot();

	/** Job 12: ss grant gives words; at three the name can be called once a day (+15% stats); ss clear wipes them. */
	@Test
	void wordsGrantCallAndClear() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss grant Dev ashborn");
		HOST.run("/ss grant Dev lorebound");
		List<String> third = HOST.run("/ss grant Dev gatecloser");
		// The third word is the one that makes the name a title.
		assertTrue(third.contains("Three words. Your name is now a title, and you can call it once a day."), third::toString);
		assertEquals(List.of(NameWords.Word.ASHBORN, NameWords.Word.LOREBOUND, NameWords.Word.GATECLOSER), NameWords.words(p));
		assertEquals(List.of("Dev, Ashborn Lorebound Gatecloser calls out their true name!"), HOST.run("/ss truename call"));
		// Only the modifier's presence under NameWords.CALL_ID is checked, not its +15% amount.
		assertNotNull(p.m_21051_(Attributes.f_22276_).m_22111_(NameWords.CALL_ID));
		HOST.run("/ss clear Dev");
		assertTrue(NameWords.words(p).isEmpty());
	}

	/** Refusals: a word sharing a nightmare, a call under three words, a second call the same day, a color under seven. */
	@Test
	void refusals() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss clear Dev");
		assertEquals(List.of("You need at least 3 words of your true name to call it."), HOST.run("/ss truename call"));
		HOST.run("/ss grant Dev ashborn");
		// ashen shares a nightmare with ashborn, so the grant prints nothing and is not kept.
		assertEquals(List.of(), HOST.run("/ss grant Dev ashen"));
		assertFalse(NameWords.has(p, NameWords.Word.ASHEN));
		HOST.run("/ss grant Dev skyfallen");
		HOST.run("/ss grant Dev untolled");
		// With three words held the first call of the day succeeds; the second is refused.
		HOST.run("/ss truename call");
		assertEquals(List.of("You have already called your name today."), HOST.run("/ss truename call"));
		// Three words are enough to call the name, but coloring it needs all seven.
		assertEquals(List.of("You need all 7 words of your true name to color it."), HOST.run("/ss truename color gold"));
		HOST.run("/ss clear Dev");
	}
}
