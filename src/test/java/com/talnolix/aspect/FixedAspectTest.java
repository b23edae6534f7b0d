package com.talnolix.aspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.config.SoulConfig;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

class FixedAspectTest {
	private static final Host HOST = Host.boot();
	private static final ResourceLocation IRON_OATH = Aspects.IRON_OATH;
	private static final ResourceLocation SHADOW_WALKER = Aspects.SHADOW_WALKER;

	private static SoulData data() { return SoulDataHelper.get(HOST.player()).orElseThrow(); }

	/** Dev, a Sleeper bearing Shadow Walker, whose Aspect is fixed to Iron Oath. */
	private static void fixedDev() {
		HOST.run("/ss rank set Dev sleeper");
		HOST.run("/ss aspect set Dev shadowslave:shadow_walker");
		HOST.run("/fixedaspect set Dev shadowslave:iron_oath");
	}

	@AfterEach
	void reset() {
		HOST.run("/ss secondaspect clear Dev");
		HOST.run("/fixedaspect clear Dev");
		HOST.run("/ss aspect clear Dev");
		HOST.run("/ss rank set Dev none");
	}

	/** Job 107: /fixedaspect set writes the config line, get/list/gui show it, clear removes it; unknown ids are refused. */
	@Test
	void adminSetsAndClears() {
		// The config stores one line per player as uuid=aspect id.
		String line = HOST.player().m_20148_() + "=shadowslave:iron_oath";
		assertEquals(List.of("Unknown Aspect."), HOST.run("/fixedaspect set Dev shadowslave:nope"));
		HOST.run("/fixedaspect set Dev shadowslave:iron_oath");
		assertTrue(SoulConfig.FIXED_ASPECTS.get().contains(line));
		assertEquals(IRON_OATH, FixedAspects.of(HOST.player().m_20148_()));
		assertEquals(List.of("Dev has the fixed Aspect Iron Oath."), HOST.run("/fixedaspect get Dev"));
		HOST.run("/fixedaspect gui");
		assertTrue(HOST.run("screen").contains("Fixed Aspects"));
		HOST.run("/fixedaspect clear Dev");
		// Clear removes every line for this uuid.
		assertTrue(SoulConfig.FIXED_ASPECTS.get().stream().noneMatch(l -> l.startsWith(HOST.player().m_20148_().toString())));
		assertNull(FixedAspects.of(HOST.player().m_20148_()));
	}

	/** Job 108: every 60 ticks (and at login) the active and pending Aspect are forced back to the fixed one. */
	@Test
	void enforcementForcesTheFixedAspect() {
		fixedDev();
		// 60 ticks reach the enforcement check, which swaps Shadow Walker for Iron Oath.
		HOST.run("tick 60");
		assertEquals(IRON_OATH, data().getAspect());
		data().setAspect(SHADOW_WALKER);
		data().setPendingAspect(SHADOW_WALKER);
		// Leaving and joining tests enforcement at login without waiting 60 ticks.
		HOST.run("leave Dev");
		HOST.run("join Dev");
		assertEquals(IRON_OATH, data().getAspect());
		assertEquals(IRON_OATH, data().getPendingAspect());
		data().setPendingAspect(null);
	}

	/** Job 109: a fixed player chooses (and confirms) a second Aspect, swaps to it and keeps it; swaps have a cooldown. */
	@Test
	void playerChoosesAndSwaps() {
		ServerPlayer p = HOST.player();
		fixedDev();
		HOST.run("tick 60");
		HOST.run("/secondaspect choose shadowslave:shadow_walker");
		// Without confirm nothing is chosen.
		assertNull(SecondAspect.chosen(p));
		HOST.run("/secondaspect choose shadowslave:shadow_walker confirm");
		assertEquals(SHADOW_WALKER, SecondAspect.chosen(p));
		HOST.run("/secondaspect swap");
		assertEquals(SHADOW_WALKER, data().getAspect());
		assertTrue(HOST.run("/secondaspect swap").get(0).startsWith("You can swap again"));
		HOST.run("tick 60");
		// After another enforcement period the second aspect stays, as the chosen one is allowed.
		assertEquals(SHADOW_WALKER, data().getAspect());
	}

	/** Job 109 rules: without a fixed Aspect nobody may choose; the fixed Aspect itself is no option. */
	@Test
	void chooseRefusals() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss rank set Dev sleeper");
		HOST.run("/ss aspect set Dev shadowslave:shadow_walker");
		// There is no fixed aspect yet, so the choice is refused.
		HOST.run("/secondaspect choose shadowslave:ember_heart confirm");
		assertNull(SecondAspect.chosen(p));
		HOST.run("/fixedaspect set Dev shadowslave:iron_oath");
		// The fixed aspect is enforced before the second choice is tried.
		HOST.run("tick 60");
		HOST.run("/secondaspect choose shadowslave:iron_oath confirm");
		assertNull(SecondAspect.chosen(p));
	}

	/** Job 110: an admin force-sets and clears a player's second Aspect. */
	@Test
	void adminSetsAndClearsSecond() {
		ServerPlayer p = HOST.player();
		fixedDev();
		HOST.run("/ss secondaspect set Dev shadowslave:ember_heart");
		// The admin set makes the aspect allowed, which this checks in place of chosen.
		assertEquals(Aspects.EMBER_HEART, SecondAspect.allowed(p));
		HOST.run("/ss secondaspect clear Dev");
		assertNull(SecondAspect.chosen(p));
	}
}
