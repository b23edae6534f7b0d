package com.talnolix.wings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talnolix.client.wings.WingsClient;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.WingsEditPacket;
import org.junit.jupiter.api.Test;
import standin.Host;

class WingsTest {
	private static final Host HOST = Host.boot();

	static {
		// the Spell's choice opens 40 ticks after login and keeps the keys from the key mappings: answered first
		HOST.run("tick 40");
		HOST.run("click Leave it to chance");
		HOST.run("click Commoner");
	}

	/** A Sky-born Sleeper whose wings are out. */
	private static void skyborn() {
		HOST.run("/ss rank set Dev sleeper");
		HOST.run("/ss aspect set Dev shadowslave:skyborn");
		HOST.run("tick 40");
	}

	/** Job 50: the wings key opens the editor; the chosen look is sent, kept on the player and synced back. */
	@Test
	void editorRestylesTheWings() {
		skyborn();
		// Reset to the default look so the result does not depend on which test ran first.
		Wings.set(HOST.player(), WingLook.DEFAULT);
		HOST.run("key key.shadowslave.wings");
		assertEquals("[screen WingsScreen]", HOST.run("screen").get(0));
		// One step on from the default style must reach DRACONIC, as asserted below.
		HOST.run("click >");
		HOST.run("click Glow: off");
		HOST.run("click Done");
		WingLook look = Wings.look(HOST.player());
		assertEquals(WingLook.Style.DRACONIC, look.style());
		assertEquals(true, look.glow());
		// The client's copy must equal the server's look after the sync.
		assertEquals(look, WingsClient.own());
	}

	/** An edit is cleaned before it is kept, and one from a soul without wings is dropped. */
	@Test
	void editsAreCleanedOrDropped() {
		skyborn();
		Wings.set(HOST.player(), WingLook.DEFAULT);
		ModNetwork.sendToServer(new WingsEditPacket(new WingLook(WingLook.Style.CRYSTAL, 0xFF123456, 0x00ABCDEF, 9f, false)));
		HOST.run(""); // the server handles it on its own turn
		// Alpha bytes are stripped (0xFF123456 becomes 0x123456, 0x00ABCDEF becomes 0xABCDEF), and
		// the size 9 is clamped to MAX_SIZE.
		assertEquals(new WingLook(WingLook.Style.CRYSTAL, 0x123456, 0xABCDEF, WingLook.MAX_SIZE, false), Wings.look(HOST.player()));
		// As an aspirant the player has no wings, so the SHADOW edit that follows must be dropped
		// and the CRYSTAL look kept.
		HOST.run("/ss rank set Dev aspirant");
		ModNetwork.sendToServer(new WingsEditPacket(new WingLook(WingLook.Style.SHADOW, 0, 0, 1f, true)));
		HOST.run("");
		assertEquals(WingLook.Style.CRYSTAL, Wings.look(HOST.player()).style());
	}
}
