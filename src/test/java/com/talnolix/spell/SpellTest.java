/*
 * Tests the Spell's choice on a fresh login, plus the glitch and archive commands; soul() reads
 * the player's soul data on the server. freshLogin resets the soul and rejoins the player, and 40
 * ticks later the SpellScreen opens. The choice is then made either by clicking through the screen
 * or by calling SpellChoices.apply directly. Config values changed inside a test are restored in
 * finally blocks, so a failed assertion does not leave them set for later tests. The glitch test
 * ends the episode by moving the overworld's game time forward instead of ticking through it.
 */
package com.talnolix.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.arena.Arenas;
import com.talnolix.config.SoulConfig;
import com.talnolix.soul.InfectionMode;
import com.talnolix.soul.Origin;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.PrimaryLevelData;
import org.junit.jupiter.api.Test;
import standin.Host;

class SpellTest {
	private static final Host HOST = Host.boot();

	private static SoulData soul() {
		return SoulDataHelper.get(HOST.player()).orElseThrow();
	}

	/** A fresh soul logging in again: it is owed the Spell's choice. */
	private static void freshLogin() {
		// Resetting and then leaving and rejoining runs the login path again with a soul that
		// still needs its choice.
		HOST.run("/ss reset Dev");
		HOST.run("leave Dev");
		HOST.run("join Dev");
	}

	/** Job 42: 40 ticks after login the Spell's screen opens; Accept and Clan Valor make a Legacy Aspirant. */
	@Test
	void choiceScreenMakesALegacyAspirant() {
		freshLogin();
		HOST.run("tick 40");
		assertEquals("[screen SpellScreen]", HOST.run("screen").get(0));
		HOST.run("click Accept");
		assertTrue(HOST.run("click Clan Valor").contains("You are a Legacy of Clan Valor. Your clan awaits you."));
		assertEquals(Rank.ASPIRANT, soul().getRank());
		assertEquals(Origin.LEGACY, soul().getOrigin());
		assertEquals(new ResourceLocation("shadowslave", "valor"), soul().getClan());
	}

	/** Choices the server does not allow or cannot place are refused and asked again; Chance infects on a lucky night's sleep. */
	@Test
	void refusedChoicesAndTheChanceRoll() {
		freshLogin();
		HOST.run("tick 40");
		// Closes the screen, so that the choices below go straight through SpellChoices.apply.
		HOST.client().m_91152_(null);
		ServerPlayer sp = HOST.player();
		// A clan the server cannot place, so this Legacy choice is refused.
		SpellChoices.apply(sp, InfectionMode.ACCEPT, Origin.LEGACY, new ResourceLocation("shadowslave", "nobody"));
		SoulConfig.ALLOW_ACCEPT.set(false);
		// Accept is disallowed only for this one call; finally turns it back on even if apply
		// throws.
		try { SpellChoices.apply(sp, InfectionMode.ACCEPT, Origin.COMMONER, null); }
		finally { SoulConfig.ALLOW_ACCEPT.set(true); }
		assertTrue(soul().needsSpellChoice());
		HOST.run("tick 40");
		assertEquals("[screen SpellScreen]", HOST.run("screen").get(0)); // asked again
		// Chance leaves the soul at NONE until a roll succeeds.
		SpellChoices.apply(sp, InfectionMode.CHANCE, Origin.COMMONER, null);
		assertEquals(Rank.NONE, soul().getRank());
		double base = SoulConfig.BASE_CHANCE.get();
		// A chance of 1.0 makes the roll after sleeping succeed every time.
		SoulConfig.BASE_CHANCE.set(1.0);
		try {   // a night slept through in a bed
			BlockPos bed = sp.m_20183_().m_7918_(2, 0, 0);
			sp.m_284548_().m_46597_(bed, net.minecraft.world.level.block.Blocks.f_50028_.m_49966_());
			// The time is set to night so that the bed accepts the player.
			sp.m_284548_().m_8615_(13000);
			HOST.run("useon " + bed.m_123341_() + " " + bed.m_123342_() + " " + bed.m_123343_());
			assertTrue(sp.m_5803_());
			HOST.run("tick 101");
			// The player is no longer sleeping, so the night has passed and the roll has been
			// made.
			assertFalse(sp.m_5803_());
		} finally {
			SoulConfig.BASE_CHANCE.set(base);
		}
		assertEquals(Rank.ASPIRANT, soul().getRank());
	}

	/** Job 43: ss spell glitch repeat breaks the Spell's voice for 60 s; /spellarchive opens the Divine arena floor. */
	@Test
	void glitchEpisodeAndSpellsArchive() {
		HOST.run("/ss spell glitch repeat");
		assertTrue(SpellGlitches.running(HOST.server()));
		assertTrue(HOST.run("tick 100").contains("[Prepare yourself.]"));
		PrimaryLevelData time = (PrimaryLevelData) HOST.server().m_129783_().m_6106_();
		// Adding 1200 ticks, which is 60 seconds at 20 ticks a second, ends the episode without
		// running those ticks.
		time.m_6253_(time.m_6793_() + 1200);
		assertFalse(SpellGlitches.running(HOST.server()));
		// An exact match is used here, where the earlier check was for membership, so no line may
		// be the bracketed phrase at all.
		assertTrue(HOST.run("tick 100").stream().noneMatch(l -> l.equals("[Prepare yourself.]")));
		HOST.run("/ss rank set Dev supreme");
		// Supreme is below Divine, so entry is refused and no arena run begins.
		assertEquals(List.of("Everyone in your group must be at least Divine. (Groups of up to 5.)"), HOST.run("/spellarchive"));
		assertNull(Arenas.runOf(HOST.player()));
		HOST.run("/ss rank set Dev divine");
		assertEquals(List.of("You enter The Spell's Archive."), HOST.run("/spellarchive"));
		assertNotNull(Arenas.runOf(HOST.player()));
		// Leaving the arena ends the run, so later tests do not start inside it.
		Arenas.leave(HOST.player());
	}
}
