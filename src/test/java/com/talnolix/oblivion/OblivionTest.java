/*
 * Tests the Vanished Archive arena run on a booted host. `/archive` takes the player into the
 * dream realm, and while its waves are up it takes items from the inventory. The items come back
 * on a win, on `/arena leave`, or when the player walks out of the bowl. Mobs are frozen or
 * removed so that only the item handling is checked, and each test ends with `/ss reset Dev`.
 */
package com.talnolix.oblivion;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolix.arena.Arenas;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.registry.ModItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 4: the Vanished Archive. */
class OblivionTest {
	private static final Host HOST = Host.boot();

	/**
	 * Totals the matching items across the player's inventory; the tests compare it with the stack
	 * sizes they place.
	 */
	private static int count(ServerPlayer p, Item item) {
		return p.m_150109_().m_36022_(s -> s.m_150930_(item), 0, null);
	}

	/** Ticks with the run's mobs held where they stand (no AI): these tests are about what the waves take, not the fight. */
	private static void holdWavesFor(ServerPlayer p, int ticks) {
		ServerLevel dream = HOST.server().m_129880_(DreamDimensions.DREAM_REALM);
		// Steps five ticks at a time so that mobs from newly spawned waves are frozen soon after
		// they appear.
		for (int t = 0; t < ticks; t += 5) {
			HOST.run("tick 5");
			// Looks up the run again after each step, since the run may already have ended and
			// `runOf` then gives null.
			if (Arenas.runOf(p) != null) for (Mob m : Arenas.mobs(dream, Arenas.runOf(p))) m.m_21557_(true);
		}
	}

	/** Job 4: /archive takes inventory items while waves are up; winning returns them with 2 divine shards and the last book. */
	@Test
	void archiveTakesItemsAndPaysOnWin() {
		ServerPlayer p = HOST.player();
		// Divine is the lowest rank let in, so a lower rank would be refused.
		HOST.run("/ss rank set Dev divine");
		p.m_150109_().f_35974_.set(9, new ItemStack(Items.f_42416_, 3));
		int shards = count(p, ModItems.DIVINE_SOUL_SHARD.get());
		HOST.run("/archive");
		assertEquals(DreamDimensions.DREAM_REALM, p.m_9236_().m_46472_());
		// 420 held ticks give the waves time to take the three items placed in slot 9.
		holdWavesFor(p, 420);
		assertEquals(0, count(p, Items.f_42416_));
		assertFalse(Oblivion.persisted(p).m_128437_(Oblivion.TAKEN, 10).isEmpty());
		ServerLevel dream = HOST.server().m_129880_(DreamDimensions.DREAM_REALM);
		// Removes the run's mobs every 20 ticks, at most 20 rounds (400 ticks), until the run is
		// won or gone.
		for (int i = 0; i < 20 && Arenas.runOf(p) != null && !Arenas.runOf(p).won; i++) {
			HOST.run("tick 20");
			if (Arenas.runOf(p) != null) for (Mob m : Arenas.mobs(dream, Arenas.runOf(p))) m.m_146870_();
		}
		// The extra 120 ticks let the win payout run and return the taken stack.
		List<String> end = HOST.run("tick 120");
		assertEquals(3, count(p, Items.f_42416_));
		assertTrue(end.stream().anyMatch(l -> l.equals("The Archive gives back 1 taken item(s).")), end::toString);
		assertEquals(shards + 2, count(p, ModItems.DIVINE_SOUL_SHARD.get()));
		// A win also marks "archive" in the persisted story compound.
		assertTrue(Oblivion.persisted(p).m_128469_(Oblivion.STORY).m_128471_("archive"));
		HOST.run("/ss reset Dev");
	}

	/** Refusal under Divine; leaving mid-run hands back what was taken. */
	@Test
	void refusalAndLeaveReturnsItems() {
		ServerPlayer p = HOST.player();
		// Clears the Divine rank left by another test, so the first `/archive` is refused.
		HOST.run("/ss reset Dev");
		assertEquals(List.of("Everyone in your group must be at least Divine. (Groups of up to 5.)"), HOST.run("/archive"));
		HOST.run("/ss rank set Dev divine");
		p.m_150109_().f_35974_.set(10, new ItemStack(Items.f_42415_, 2));
		HOST.run("/archive");
		holdWavesFor(p, 420);
		assertEquals(0, count(p, Items.f_42415_));
		// Leaving hands the items back at once, before any further ticks.
		HOST.run("/arena leave");
		assertEquals(2, count(p, Items.f_42415_));
		// 60 ticks let the abandoned run be torn down, so that no runs are left.
		HOST.run("tick 60");
		assertTrue(Arenas.runs().isEmpty());
		HOST.run("/ss reset Dev");
	}

	/** Walking more than 32 blocks out of the bowl mid-run also hands back what was taken. */
	@Test
	void walkingOutReturnsItems() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss reset Dev");
		HOST.run("/ss rank set Dev divine");
		// Empties the inventory first, so the count afterwards sees only the stack placed in slot
		// 11.
		p.m_150109_().m_6211_();
		p.m_150109_().f_35974_.set(11, new ItemStack(Items.f_42417_, 4));
		HOST.run("/archive");
		holdWavesFor(p, 420);
		assertEquals(0, count(p, Items.f_42417_));
		BlockPos c = Arenas.runOf(p).center();
		// 40.5 blocks on x from the centre is past the 32-block limit.
		HOST.run("tp " + (c.m_123341_() + 40.5) + " " + (c.m_123342_() + 1) + " " + (c.m_123343_() + 0.5));
		HOST.run("tick 20");
		assertNull(Arenas.runOf(p));
		assertEquals(4, count(p, Items.f_42417_));
		// Lets the ended run finish clearing before the reset.
		HOST.run("tick 40");
		HOST.run("/ss reset Dev");
	}
}
