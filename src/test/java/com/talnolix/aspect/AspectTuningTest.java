/*
 * Tests that aspect tuning files override code defaults field by field, and that the admin roll
 * and the rank lottery follow SoulConfig. Each test that changes shared state restores it in a
 * finally block, either by applying an empty map or by setting the saved chance list back, so
 * other tests on the same booted Host see the defaults.
 */
package com.talnolix.aspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.talnolix.TalnoLix;
import com.talnolix.config.SoulConfig;
import com.talnolix.soul.Origin;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 111-112: aspect tuning data and the aspect registry. */
class AspectTuningTest {
	private static final Host HOST = Host.boot();

	/** Job 111: a reload reads aspects/*.json over the code defaults; unknown ids and bad files fall back. */
	@Test
	void reloadReadsTuningFilesOverDefaults() {
		assertEquals(25, AspectTuningLoader.get(Aspects.EMBER_HEART).weight());
		// The map mixes a valid partial override, an array where an object is expected, and an id
		// that names no aspect.
		Map<ResourceLocation, JsonElement> files = Map.of(
				Aspects.EMBER_HEART, JsonParser.parseString("{\"weight\":7,\"primary\":{\"cost\":5}}"),
				Aspects.IRON_OATH, JsonParser.parseString("[1,2]"),
				TalnoLix.id("no_such_aspect"), JsonParser.parseString("{\"weight\":9}"));
		try {
			new AspectTuningLoader().apply(files, null, null);
			AspectTuning ember = AspectTuningLoader.get(Aspects.EMBER_HEART);
			assertEquals(7, ember.weight());
			assertEquals(5f, ember.primary().cost());
			// The file sets only the primary cost, so the secondary keeps its default of 35:
			// overrides merge per field instead of replacing the whole tuning.
			assertEquals(35f, ember.secondary().cost());
			assertEquals(25, AspectTuningLoader.get(Aspects.IRON_OATH).weight());
			// An unknown id still yields a tuning, with weight 0.
			assertEquals(0, AspectTuningLoader.get(TalnoLix.id("no_such_aspect")).weight());
		} finally {
			// Applying an empty map brings back the defaults, so a weight of 7 cannot leak into
			// later tests.
			new AspectTuningLoader().apply(Map.of(), null, null);
		}
	}

	/** Job 112: /ss aspect roll (SoulCommand calling Aspects.roll) gives a known aspect and refills essence. */
	@Test
	void adminRollGivesAKnownAspect() {
		List<String> out = HOST.run("/ss aspect roll Dev");
		ResourceLocation aspect = SoulDataHelper.get(HOST.player()).orElseThrow().getAspect();
		assertTrue(Aspects.isKnown(aspect), String.valueOf(aspect));
		assertTrue(out.get(0).startsWith("Rolled a new Aspect for Dev"), out.toString());
		// A null aspect clears the rolled one, leaving Dev with no aspect.
		Abilities.changeAspect(HOST.player(), null);
		assertNull(SoulDataHelper.get(HOST.player()).orElseThrow().getAspect());
	}

	/** Job 112 rules: the rank lottery follows the configured chances; a list of wrong length falls back. */
	@Test
	void rankLotteryFollowsConfig() {
		List<? extends Double> before = SoulConfig.ASPECT_RANK_CHANCES.get();
		RandomSource random = RandomSource.m_216327_();
		try {
			// Putting all the weight on the last of the seven entries forces Divine, and twenty
			// rolls make a lucky pass unlikely.
			SoulConfig.ASPECT_RANK_CHANCES.set(List.of(0d, 0d, 0d, 0d, 0d, 0d, 1d));
			for (int i = 0; i < 20; i++) assertEquals(Rank.DIVINE, Aspects.rank(Aspects.roll(random, Origin.COMMONER)));
			SoulConfig.ASPECT_RANK_CHANCES.set(List.of(1d, 0d, 0d, 0d, 0d, 0d, 0d));
			for (int i = 0; i < 20; i++) assertEquals(Rank.SLEEPER, Aspects.rank(Aspects.roll(random, Origin.COMMONER, 5f)));
			// A one-entry list has the wrong length, so rankChances ignores it and falls back to a
			// first chance of 40.
			SoulConfig.ASPECT_RANK_CHANCES.set(List.of(1d));
			assertEquals(40, Aspects.rankChances()[0]);
		} finally {
			SoulConfig.ASPECT_RANK_CHANCES.set(before);
		}
	}
}
