/*
 * Tests Thread Weave spells and the Thread Exchange by running commands, item uses and client
 * screen clicks through the test host, then reading WeaveState and ThreadExchange directly. A
 * second player is joined lazily and kept in a static field, so every test that needs a buyer or
 * student shares that one player. It is placed one block along x from the host player on first
 * use. After each test the host's inventory is emptied and an empty command is run.
 */
package com.talnolix.rift.weave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.economy.Currency;
import com.talnolix.rift.client.WeaveScreen;
import com.talnolix.rift.item.RiftItems;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 163-164: Thread Weave spells and the Thread Exchange. */
class WeaveTest {
	private static final Host HOST = Host.boot();
	/**
	 * Null until the first alex() call; after that the same player is returned to every later test
	 * in this class.
	 */
	private static ServerPlayer alex;

	private static ServerPlayer alex() {
		// Only the first call joins and moves the player, so a player with the same name is never
		// joined twice.
		if (alex == null) {
			ServerPlayer p = HOST.player();
			HOST.run("join Alex");
			alex = HOST.server().m_6846_().m_11255_("Alex");
			// The teleport runs as the second player, using the host player's position at that
			// moment plus 1 on x.
			HOST.run("as Alex tp " + (p.m_20185_() + 1) + " " + p.m_20186_() + " " + p.m_20189_());
		}
		return alex;
	}

	private static List<String> asAlex(String command) {
		// The slash is added here, so callers pass the command without one.
		return HOST.run("as Alex /" + command);
	}

	@AfterEach
	void clearInventory() {
		HOST.player().m_150109_().m_6211_();
		// An empty run returns the chat lines gathered since the previous run, as the scroll test
		// relies on; here it discards them so the next test's first output holds only its own
		// lines.
		HOST.run("");
	}

	/** Job 163: the Pocket Loom opens the loom screen; a slot is woven there and cast, then it cools down. */
	@Test
	void loomWeavesASlotThatCasts() {
		ServerPlayer p = HOST.player();
		HOST.run("use ssriftbound:pocket_loom");
		// Using the loom opens the client WeaveScreen, which the click steps below drive.
		assertInstanceOf(WeaveScreen.class, HOST.client().f_91080_);
		p.m_150109_().m_36054_(new ItemStack(RiftItems.POCKET_LOOM.get()));
		// the form picker's ">" (the first one drawn) until it shows Nova, then the Weave button, clicked where it is drawn
		for (int i = 0; i < 5 && !HOST.run("screen").contains("Nova"); i++) HOST.run("click > 1");
		// This first Weave click happens with no Wraith Thread in the inventory, so slot 0 must
		// stay empty.
		HOST.run("click Weave");
		assertFalse(WeaveState.filled(WeaveState.slot(p, 0)), "a slot costs a Wraith Thread");
		p.m_150109_().m_36054_(new ItemStack(RiftItems.WRAITH_THREAD.get()));
		// With one thread added, the same click now weaves the slot.
		List<String> woven = HOST.run("click Weave");
		assertTrue(woven.get(0).startsWith("You wove "), woven.toString());
		assertTrue(WeaveState.filled(WeaveState.slot(p, 0)));
		HOST.run("spawn minecraft:zombie");
		// The command counts slots from 1 while WeaveState counts from 0, so cast 1 is slot 0.
		HOST.run("/riftbound weave cast 1");
		// readyAt is a game time, so a value past the current game time shows the cooldown
		// started.
		assertTrue(WeaveState.readyAt(p, 0) > p.m_9236_().m_46467_());
		List<String> again = HOST.run("/riftbound weave cast 1");
		// The refusal goes to the action bar with the time left; only the prefix and an "s" are
		// checked, not the number.
		assertTrue(again.get(0).startsWith("[action bar]") && again.get(0).contains("s"), again.toString());
		WeaveState.clearSlot(p, 0);
		// Once the slot is cleared, the same command gives the empty-slot message.
		assertEquals(List.of("[action bar] This weave slot is empty."), HOST.run("/riftbound weave cast 1"));
	}

	/** Job 163: Unwoven Threads reveal a Thread, scrolls teach one (a known one is kept), ops grant by id. */
	@Test
	void threadsAreRevealedTaughtAndGranted() {
		ServerPlayer p = HOST.player();
		// Two Haste scrolls are held, and each direct use below acts on that stack.
		p.m_21008_(InteractionHand.MAIN_HAND, WeaveItem.scroll("mod_haste", RiftItems.THREAD_SCROLL.get()));
		p.m_21205_().m_41764_(2);
		p.m_21205_().m_41682_(p.m_9236_(), p, InteractionHand.MAIN_HAND);
		// Learning from a scroll records knowledge 2, while the op grant further down records 1,
		// and one scroll is used up.
		assertEquals(2, WeaveState.knowledge(p, "mod_haste"));
		assertEquals(1, p.m_21205_().m_41613_());
		p.m_21205_().m_41682_(p.m_9236_(), p, InteractionHand.MAIN_HAND);
		// A second use while Haste is known leaves the count at 1, so the scroll is not spent.
		assertEquals(1, p.m_21205_().m_41613_(), "a known Thread leaves the scroll");
		// Both replies arrive through the empty run because the uses were direct calls, not host
		// commands.
		assertEquals(List.of("You learned a new Thread: Haste", "You already know Haste."), HOST.run(""));
		int known = WeaveState.knownIds(p).size();   // after Haste is learned, so the random reveal can't be Haste
		HOST.run("use ssriftbound:unwoven_thread");
		// The reveal adds exactly one Thread id not known before.
		assertEquals(known + 1, WeaveState.knownIds(p).size());
		assertEquals(List.of("No such Thread: nope"), HOST.run("/riftbound weave grant Dev nope"));
		HOST.run("/riftbound weave grant Dev elem_storm");
		assertEquals(1, WeaveState.knowledge(p, "elem_storm"));
		// The third list line holds the modifiers, where mod_haste appears with a * suffix.
		String modifiers = HOST.run("/riftbound weave list").get(2);
		assertTrue(modifiers.startsWith("Modifiers: ") && modifiers.contains("mod_haste*"), modifiers);
	}

	/** Job 163: teaching needs a known, shareable Thread and another player; the offer is accepted. */
	@Test
	void teachAndAccept() {
		ServerPlayer a = alex();
		HOST.run("/riftbound weave grant Dev form_lance");
		// Teaching oneself is refused before the knowledge check.
		assertEquals(List.of("Pick someone else."), HOST.run("/riftbound weave teach Dev form_lance"));
		// elem_venom is never granted in this class, so the knowledge check refuses it.
		assertEquals(List.of("You don't know that Thread."), HOST.run("/riftbound weave teach Alex elem_venom"));
		HOST.run("/riftbound weave teach Alex form_lance");
		asAlex("riftbound weave accept");
		// Accepting the offered Thread gives the student knowledge 2.
		assertEquals(2, WeaveState.knowledge(a, "form_lance"));
		int seen = a.messages().size();
		// A second accept with no offer pending adds only one message and leaves knowledge
		// unchanged.
		asAlex("riftbound weave accept");
		assertEquals(seen + 1, a.messages().size());
		assertEquals(2, WeaveState.knowledge(a, "form_lance"));
	}

	/** Job 164: a held scroll is listed, another player buys it with coins, the seller collects. */
	@Test
	void exchangeSellBuyCollect() {
		ServerPlayer p = HOST.player(), a = alex();
		p.m_21008_(InteractionHand.MAIN_HAND, WeaveItem.scroll("elem_frost", RiftItems.THREAD_SCROLL.get()));
		// Listing takes the scroll out of the main hand.
		assertEquals(List.of("Listed Frost for 70 coins."), HOST.run("/riftbound exchange sell 70"));
		assertTrue(p.m_21205_().m_41619_());
		ThreadExchange x = ThreadExchange.get(HOST.server());
		// The exchange is server-wide and may still hold listings from earlier tests, so the
		// newest one is taken as the last in all().
		int id = x.all().get(x.all().size() - 1).id();
		assertTrue(HOST.run("/riftbound exchange").contains("#" + id + "  Frost  70 coins  (Dev)"));
		// The buyer gets 100 coins, and after the 70-coin price 30 remain, summed across all coin
		// stacks.
		a.m_150109_().m_36054_(new ItemStack(Currency.COINS.item(), 100));
		// The buyer's run output includes the notice sent to the seller.
		assertTrue(asAlex("riftbound exchange buy " + id).contains("Alex bought your Frost. /riftbound exchange collect"));
		assertEquals(30, a.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(Currency.COINS.item())).mapToInt(ItemStack::m_41613_).sum());
		assertTrue(a.m_150109_().f_35974_.stream().anyMatch(s -> s.m_150930_(RiftItems.THREAD_SCROLL.get())));
		// The payment waits with the exchange until collected, so a second collect finds nothing.
		assertEquals(List.of("Collected 70 coins."), HOST.run("/riftbound exchange collect"));
		assertEquals(List.of("No earnings waiting."), HOST.run("/riftbound exchange collect"));
		// Only the host inventory is cleared after each test, so the buyer's is emptied here.
		a.m_150109_().m_6211_();
	}

	/** Job 164: refusals: no scroll held, own listing, too few coins, another's listing to cancel. */
	@Test
	void exchangeRefusals() {
		ServerPlayer p = HOST.player(), a = alex();
		// The main hand is empty because the inventory was cleared after the previous test.
		assertEquals(List.of("Hold a Thread Scroll in your main hand."), HOST.run("/riftbound exchange sell 5"));
		p.m_21008_(InteractionHand.MAIN_HAND, WeaveItem.scroll("elem_gale", RiftItems.THREAD_SCROLL.get()));
		HOST.run("/riftbound exchange sell 50");
		ThreadExchange x = ThreadExchange.get(HOST.server());
		int id = x.all().get(x.all().size() - 1).id();
		assertEquals(List.of("That is your own listing: use cancel."), HOST.run("/riftbound exchange buy " + id));
		// The second player's replies are read as the last entry of its message list rather than
		// from the run output.
		asAlex("riftbound exchange buy " + id);
		assertEquals("You need 50 coins in your inventory.", a.messages().get(a.messages().size() - 1).getString());
		// Cancelling is refused for a player who does not own the listing.
		asAlex("riftbound exchange cancel " + id);
		assertEquals("You have no such listing.", a.messages().get(a.messages().size() - 1).getString());
		// The owner's cancel removes the listing and puts the scroll back in the inventory.
		assertEquals(List.of("Listing cancelled, scroll returned."), HOST.run("/riftbound exchange cancel " + id));
		assertTrue(p.m_150109_().f_35974_.stream().anyMatch(s -> s.m_150930_(RiftItems.THREAD_SCROLL.get())));
		// 999 is expected to match no listing id.
		assertEquals(List.of("No such listing."), HOST.run("/riftbound exchange buy 999"));
	}
}
