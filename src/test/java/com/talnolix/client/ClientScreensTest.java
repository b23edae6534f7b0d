package com.talnolix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 139, 152-153, 155-156, 159-160: client HUDs, keys, screens and client commands. */
class ClientScreensTest {
	private static final Host HOST = Host.boot();

	/** One HUD frame: the text every registered overlay draws. */
	private static List<String> hud() {
		List<String> out = new ArrayList<>();
		// The sink is swapped for one frame and restored in finally, so a failed render does not
		// leave later tests writing into this list.
		var old = GuiGraphics.textSink;
		GuiGraphics.textSink = out::add;
		try { HOST.client().f_91065_.render(new GuiGraphics(), 0); } finally { GuiGraphics.textSink = old; }
		return out;
	}

	private static String screen() {
		// "none" when no screen is open, else the open screen's class name.
		return HOST.client().f_91080_ == null ? "none" : HOST.client().f_91080_.getClass().getSimpleName();
	}

	/**
	 * Runs after each test so a screen left open does not take the next test's keys.
	 */
	@AfterEach
	void close() {
		HOST.client().m_91152_(null);
	}

	/** Job 153: the soul HUD shows rank, soul core and essence once the player has a rank. */
	@Test
	void soulHudShowsRankCoreAndEssence() {
		HOST.run("/ss rank set Dev awakened");
		HOST.run("tick 2");
		List<String> hud = hud();
		// 0/3000 at 0% is the core of a newly awakened soul.
		assertTrue(hud.containsAll(List.of("Awakened", "Soul core: 0/3000 (0%)")), hud.toString());
		assertTrue(hud.stream().anyMatch(l -> l.startsWith("Essence: ")), hud.toString());
		HOST.run("/ss reset Dev");
		HOST.run("tick 2");
	}

	/** Job 139: in the Dream Realm the dream HUD shows the Forgotten Shore's tide clock and shards. */
	@Test
	void dreamHudShowsTheShoreLines() {
		// "1 players": Dev is the only one online.
		assertEquals(List.of("Sent 1 players into the Dream Realm."), HOST.run("/ss dream enter @p"));
		HOST.run("tick 5");
		List<String> hud = hud();
		assertTrue(hud.stream().anyMatch(l -> (l.startsWith("Low tide") || l.startsWith("High tide")) && l.contains("turns in")), hud.toString());
		assertTrue(hud.stream().anyMatch(l -> l.startsWith("Shore shards: 0/7")), hud.toString());
		HOST.run("/ss dream escape @p");
		HOST.run("/ss reset Dev");
		HOST.run("tick 2");
	}

	/** Job 152: ability and echo keys reach the server, which refuses a soul without Aspect or echoes. */
	@Test
	void abilityKeysReachTheServer() {
		assertEquals(List.of("You have no Aspect."), HOST.run("key key.shadowslave.ability_1"));
		assertEquals(List.of("You have no Echoes."), HOST.run("key key.shadowslave.echoes"));
	}

	/** Job 155: C opens the stat window, V the Soul Sea, whose buttons open the other pages. */
	@Test
	void statAndSoulSeaScreens() {
		HOST.run("key key.shadowslave.stats");
		assertEquals("StatWindowScreen", screen());
		List<String> text = HOST.run("screen");
		assertTrue(text.containsAll(List.of("Dev", "Rank", "Max Health")), text.toString());
		HOST.run("key key.keyboard.escape");   // with a screen open, keys go to the screen
		HOST.run("key key.shadowslave.soul_sea");
		assertEquals("SoulSeaScreen", screen());
		assertTrue(HOST.run("screen").contains("You have no memories yet."));
		HOST.run("click Wallet");
		assertEquals("WalletScreen", screen());
	}

	/** Jobs 156, 159: /ssclient guide and journal open their screens on the next client tick; wings refuses a soul without wings. */
	@Test
	void clientCommandsOpenScreens() {
		HOST.run("/ssclient guide");
		HOST.run("tick 1");
		assertTrue(screen().startsWith("Guide"), screen());
		// Closed between commands, since each one opens its own screen.
		close();
		HOST.run("/ssclient journal");
		HOST.run("tick 1");
		assertEquals("JournalScreen", screen());
		close();
		HOST.run("/ssclient wings");
		assertEquals(List.of("You have no wings."), HOST.run("tick 1")); // the editor opens only for a soul with wings
		assertEquals("none", screen());
	}

	/** Job 160: /ssclient fx check validates every Aspect's ability looks; mining needs a looked-at block, and reports on placed stone. */
	@Test
	void fxCheckAndMiningReport() {
		// Eight Aspects with 0 problems; adding an Aspect changes this count.
		assertEquals(List.of("Ability looks: 8 Aspects, 0 problems"), HOST.run("/ssclient fx check"));
		HOST.run("tp 300.5 -60 300.5");   // on the flat, looking south at eye height
		// Before any stone is placed there is no block in the look line.
		assertEquals(List.of("[client] Look at a block first"), HOST.run("/ssclient mining"));
		HOST.run("use minecraft:stone");
		HOST.run("useon 300 -61 302");
		HOST.run("use minecraft:stone");
		// The second stone goes at -60, on top of the first.
		HOST.run("useon 300 -60 302");
		assertTrue(HOST.run("/ssclient mining").get(0).startsWith("[client] minecraft:stone with "));
	}
}
