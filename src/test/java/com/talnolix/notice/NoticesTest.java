package com.talnolix.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.config.ClientConfig;
import com.talnolix.economy.Currency;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import standin.Host;

class NoticesTest {
	private static final Host HOST = Host.boot();

	/** The text the toast corner draws now. */
	private static List<String> toasts() {
		List<String> drawn = new ArrayList<>();
		// The text sink is swapped for one render only and restored in finally, so a failed render
		// does not leave later drawing captured.
		Consumer<String> old = GuiGraphics.textSink;
		GuiGraphics.textSink = drawn::add;
		try { HOST.client().m_91300_().render(new GuiGraphics()); }
		finally { GuiGraphics.textSink = old; }
		return drawn;
	}

	/** Job 34: the welcome lines come on the first login only; a notice card reaches the player's toast corner. */
	@Test
	void welcomeOnceAndPaymentCard() {
		assertTrue(HOST.bootLines().containsAll(List.of("Welcome. The Spell is watching.",
				"Open the guide to see what to do next.")));
		HOST.run("leave Dev");
		// A second join must print no welcome, which shows the welcome is tied to the first login.
		assertTrue(HOST.run("join Dev").stream().noneMatch(l -> l.startsWith("Welcome.")));
		Notices.payment(HOST.player(), Currency.COINS, 20, Component.m_237113_("Alex"));
		HOST.run(""); // the client handles the card's packet on its own turn
		List<String> drawn = toasts();
		assertTrue(drawn.contains("From Alex"), drawn.toString());
		assertTrue(drawn.stream().anyMatch(l -> l.startsWith("Received 20")), drawn.toString());
	}

	/** A kind switched off in the client config makes no card. */
	@Test
	void switchedOffKindIsDropped() {
		ClientConfig.POPUP_ECHOES.set(false);
		try {
			// Cards already shown are counted first, so an unchanged count proves no new card was
			// drawn.
			int before = toasts().size();
			Notices.echo(HOST.player(), new net.minecraft.resources.ResourceLocation("minecraft", "zombie"));
			HOST.run("");
			assertEquals(before, toasts().size());
		} finally {
			// Restored in finally so other tests see echo cards switched on.
			ClientConfig.POPUP_ECHOES.set(true);
		}
	}
}
