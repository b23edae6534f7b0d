package com.talnolix.balance;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolix.creature.CreatureRank;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 9 and 10: balance and upkeep tools, the Long Night. */
class BalanceTest {
	private static final Host HOST = Host.boot();

	/** Job 9: ss balance prints and writes the rank table; ss perf samples; ss migrate check lists what is missing; the health cap is raised. */
	@Test
	void balanceAndUpkeepTools() throws Exception {
		List<String> out = HOST.run("/ss balance");
		// The exact divine row; changing any of its balance numbers means changing this string.
		assertTrue(out.contains("| divine | 80 | +15.0 | unholy | x40.0 | x10.0 | +24 | 55 | 2 |"), out::toString);
		assertTrue(Files.readString(Path.of("balance-report.md")).contains("| sleeper | 26 |"));
		// The health attribute's top must reach HealthCap.CEILING, or raised max health would be
		// clamped below it.
		assertTrue(((RangedAttribute) Attributes.f_22276_).m_147362_() >= HealthCap.CEILING);
		// One second is 20 ticks, so the 25 ticks below pass the sample, and the report line comes
		// first.
		assertEquals(List.of("Sampling the server for 1 seconds..."), HOST.run("/ss perf 1"));
		assertTrue(HOST.run("tick 25").get(0).startsWith("Mean tick:"));
		assertTrue(Files.exists(Path.of("perf-report.md")));
		assertEquals("What this world still lacks or carries from older versions:", HOST.run("/ss migrate check").get(0));
	}

	/** Job 10: ss longnight start begins the night (omen, storm, stronger creatures); stop ends it and marks the night survived. */
	@Test
	void longNightStartsAndEnds() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss longnight start");
		List<String> begin = HOST.run("tick 20");
		assertTrue(begin.contains("The Long Night begins. The sun will not rise."), begin::toString);
		assertTrue(LongNight.active(HOST.server()));
		assertTrue(HOST.server().m_129783_().m_46470_());
		// During the night a DORMANT creature is raised one step to AWAKENED, while GREAT stays
		// GREAT.
		assertEquals(CreatureRank.AWAKENED, LongNight.strengthen(HOST.server(), CreatureRank.DORMANT));
		assertEquals(CreatureRank.GREAT, LongNight.strengthen(HOST.server(), CreatureRank.GREAT));
		assertTrue(LongNight.story(p).m_128471_("omen_1"));
		HOST.run("/ss longnight stop");
		assertTrue(HOST.run("tick 20").contains("The Long Night ends. Dawn breaks at last."));
		assertFalse(LongNight.active(HOST.server()));
		assertTrue(LongNight.story(p).m_128471_("night_survived"));
		// Once the night is stopped the rank passes through unchanged.
		assertEquals(CreatureRank.DORMANT, LongNight.strengthen(HOST.server(), CreatureRank.DORMANT));
	}
}
