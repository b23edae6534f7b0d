package com.talnolix.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.TalnoLix;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.Host;

/**
 * One Host boots per test class and is shared by its tests, so state such as advancements already
 * made carries over between them.
 */
class GuideTest {
	private static final Host HOST = Host.boot();

	/** Job 48: Guide.grant from another system completes the guide advancement, once, and its chat line is sent. */
	@Test
	void grantCompletesTheAdvancement() {
		ServerPlayer sp = HOST.player();
		// The advancement must start unmade, or the announcement checked below could not come from
		// this grant.
		assertFalse(Guide.has(sp, Guide.DUEL));
		Guide.grant(sp, Guide.DUEL);
		assertTrue(Guide.has(sp, Guide.DUEL));
		assertTrue(HOST.run("").contains("Dev has made the advancement [Duelist]"));
		Guide.grant(sp, Guide.DUEL); // already made: no-op
		assertTrue(Guide.has(sp, Guide.DUEL));
		// A repeat grant must not announce the advancement a second time.
		assertFalse(HOST.run("").contains("Dev has made the advancement [Duelist]"));
	}

	/** Every milestone step has its advancement loaded from data; an unknown step is never made. */
	@Test
	void everyStepHasItsAdvancement() {
		for (String step : Guide.STEPS)
			assertNotNull(HOST.server().m_129889_().m_136041_(TalnoLix.id("guide/" + step)), step);
		// An unknown step must not throw and must leave nothing made.
		Guide.grant(HOST.player(), "no_such_step");
		assertFalse(Guide.has(HOST.player(), "no_such_step"));
	}
}
