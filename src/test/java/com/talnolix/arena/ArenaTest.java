package com.talnolix.arena;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolix.dream.DreamDimensions;
import com.talnolix.keys.Keys;
import com.talnolix.registry.ModItems;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 3: Reprises and God Remnant raids. */
class ArenaTest {
	private static final Host HOST = Host.boot();

	private static int count(ServerPlayer p, Item item) {
		return p.m_150109_().m_36022_(s -> s.m_150930_(item), 0, null);
	}

	/** Clears each wave and the boss until the run is won, then lets it end. */
	private static void fightThrough(ServerPlayer p) {
		ServerLevel dream = HOST.server().m_129880_(DreamDimensions.DREAM_REALM);
		// This runs at most 20 rounds of 20 ticks, discarding the run's mobs each round. It stops
		// once the run is won or gone.
		for (int i = 0; i < 20 && Arenas.runOf(p) != null && !Arenas.runOf(p).won; i++) {
			HOST.run("tick 20");
			if (Arenas.runOf(p) != null) for (Mob m : Arenas.mobs(dream, Arenas.runOf(p))) m.m_146870_();
		}
		// The extra 120 ticks let the won run pay out and send the player home.
		HOST.run("tick 120");
	}

	/** Job 3: a Divine player with key 3 clears /reprise 3: key powered up, 2 divine shards, sent home, then cooldown. */
	@Test
	void repriseIsWonAndCoolsDown() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss rank set Dev divine");
		Keys.grant(p, 3);
		// Key power and shards are read before the run so the assertions check the change.
		int power = Keys.power(p, 3), shards = count(p, ModItems.DIVINE_SOUL_SHARD.get());
		assertTrue(HOST.run("/reprise 3").contains("You enter Third Reprise: the Frozen General."));
		assertEquals(DreamDimensions.DREAM_REALM, p.m_9236_().m_46472_());
		fightThrough(p);
		assertEquals(power + 1, Keys.power(p, 3));
		assertEquals(shards + 2, count(p, ModItems.DIVINE_SOUL_SHARD.get()));
		assertNotEquals(DreamDimensions.DREAM_REALM, p.m_9236_().m_46472_());
		HOST.run("/reprise 3");
		fightThrough(p);
		// A second run while cooling down brings no more key power.
		assertEquals(power + 1, Keys.power(p, 3));
		HOST.run("/ss reset Dev");
	}

	/** Job 3: /raid storm pays a Godslayer piece, God Remnant and 5000 coins; /arena leave and the admin stop end runs. */
	@Test
	void raidPaysAndAdminStops() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss rank set Dev divine");
		HOST.run("/raid storm");
		fightThrough(p);
		// The exact 5000 holds because every test here ends with /ss reset, which zeroes coins.
		assertEquals(5000, com.talnolix.api.ShadowSlaveApi.coins(p));
		assertTrue(count(p, ModItems.GOD_REMNANT.get()) >= 1);
		HOST.run("/raid war");
		assertNotNull(Arenas.runOf(p));
		HOST.run("/arena leave");
		assertNull(Arenas.runOf(p));
		HOST.run("/raid sun");
		HOST.run("/ss arena stop");
		assertNull(Arenas.runOf(p));
		// The admin stop ends every run, not only this player's.
		assertTrue(Arenas.runs().isEmpty());
		HOST.run("/ss reset Dev");
	}

	/** A run the player left that ends later keeps them in the arena they entered since. */
	@Test
	void leftRunEndsWithoutTouchingTheNextRun() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss reset Dev");
		HOST.run("/ss rank set Dev divine");
		HOST.run("/raid war");
		HOST.run("/arena leave");
		HOST.run("/raid storm");
		ServerLevel dream = HOST.server().m_129880_(DreamDimensions.DREAM_REALM);
		// This loops until the left war run ends, at most 60 rounds of 20 ticks, clearing only the
		// storm run the player is in now.
		for (int i = 0; i < 60 && Arenas.runs().size() > 1; i++) {
			HOST.run("tick 20");
			for (Mob m : Arenas.mobs(dream, Arenas.runOf(p))) m.m_146870_();
		}
		assertEquals(1, Arenas.runs().size());
		// The left run ending did not take the player out of the storm run.
		assertEquals(List.of("You are already in an arena. (Groups of up to 10, rank Divine or higher.)"), HOST.run("/raid storm"));
		HOST.run("/ss arena stop");
		HOST.run("/ss reset Dev");
	}

	/** Refusals: under Divine, an unknown god, no key for the reprise, already in a run. */
	@Test
	void refusals() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss reset Dev");
		assertEquals(List.of("Everyone in your group must be at least Divine. (Groups of up to 10.)"), HOST.run("/raid storm"));
		// "moon" is refused by name even below Divine, so the name is checked before the rank.
		assertEquals(List.of("There is no arena by that name."), HOST.run("/raid moon"));
		HOST.run("/ss rank set Dev divine");
		HOST.run("tick 5");
		// Clearing the keys makes /reprise 2 fail for want of a key.
		Keys.persisted(p).m_128405_("shadowslave_keys", 0);
		assertEquals(List.of("Someone in your group may not enter this arena. (Groups of up to 5, rank Divine or higher.)"), HOST.run("/reprise 2"));
		HOST.run("/raid beast");
		assertEquals(List.of("You are already in an arena. (Groups of up to 10, rank Divine or higher.)"), HOST.run("/raid heart"));
		HOST.run("/ss arena stop");
		assertNull(Arenas.runOf(p));
		HOST.run("/ss reset Dev");
	}
}
