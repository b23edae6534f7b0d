package com.talnolix.hope;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.region.Regions;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.Test;
import standin.Host;

class HopeTest {
	private static final Host HOST = Host.boot();

	/**
	 * Drops the "Used ..." echo so only the block's own lines remain.
	 */
	private static List<String> rightClick(BlockPos pos) {
		return HOST.run("useon " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_()).stream().filter(l -> !l.startsWith("Used ")).toList();
	}

	private static boolean breakRefused(BlockPos pos) {
		List<String> out = HOST.run("break " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
		return out.get(0).startsWith("Breaking refused");
	}

	/** Over a dream spot (its ground laid first, as the mod's own dream teleports lay it), or on the waking world's ground there. */
	private static void goTo(ServerLevel level, BlockPos p) {
		// In the dream the ground is laid in a radius of 24 and the player stands 2 above the
		// spot; in the waking world they stand on top of the ground column.
		boolean dream = level.m_46472_() == DreamDimensions.DREAM_REALM;
		if (dream) Regions.buildNow(level, p.m_123341_(), p.m_123343_(), 24);
		double y = dream ? p.m_123342_() + 2 : level.m_6924_(Heightmap.Types.MOTION_BLOCKING, p.m_123341_(), p.m_123343_());
		HOST.player().m_8999_(level, p.m_123341_() + 0.5, y, p.m_123343_() + 0.5, 0, 0);
	}

	/** Job 29: near the Ivory isle the ruins and a Chronicle page rise; right-clicking the page reads it. */
	@Test
	void approachingTheIslesRaisesRuinsAndPagesThatCanBeRead() {
		ServerLevel dream = HOST.server().m_129880_(DreamDimensions.DREAM_REALM);
		BlockPos page = RuinsOfHope.pageSpots().get(0);
		// Page 1 is cleared from the record so this read counts as new progress.
		RuinsOfHope.record(HOST.player()).m_128473_("page_1");
		goTo(dream, page);
		// 80 ticks let the ruins and the page rise.
		HOST.run("tick 80");
		assertEquals(1, RuinsOfHope.pageAt(dream, page));
		assertEquals(List.of("The Chronicle, page 1 of 8", "Before the chains, these isles were one land, and a kingdom stood on it.",
				"Pages read: 1 of 8"), rightClick(page));
		assertEquals(2, rightClick(page).size()); // a page read again adds no progress
		assertEquals(1, RuinsOfHope.pagesRead(HOST.player()));
	}

	/** The eighth page completes the Chronicle and stirs Hope; the ruins' shrine cannot be broken outside creative. */
	@Test
	void lastPageStirsHopeAndRuinsAreProtected() {
		ServerLevel dream = HOST.server().m_129880_(DreamDimensions.DREAM_REALM);
		ServerPlayer sp = HOST.player();
		// Pages 1 to 7 are marked read and page 8 cleared, so this read is the eighth.
		for (int i = 1; i <= 7; i++) RuinsOfHope.record(sp).m_128379_("page_" + i, true);
		RuinsOfHope.record(sp).m_128473_("page_8");
		BlockPos page = RuinsOfHope.pageSpots().get(7);
		goTo(dream, RuinsOfHope.shrine());
		// The page block is set by hand because no ticks run here for the ruins to rise.
		dream.m_46597_(page, Blocks.f_50624_.m_49966_());
		List<String> out = rightClick(page);
		assertTrue(out.containsAll(List.of("Pages read: 8 of 8", "You have read the whole Chronicle.",
				"Dev has read the whole Chronicle. Somewhere on the Ivory isle, Hope stirs.")), out.toString());
		assertTrue(RuinsOfHope.stirred(dream));
		// A block is put on the shrine spot so there is something to try to break.
		dream.m_46597_(RuinsOfHope.shrine(), Blocks.f_50069_.m_49966_());
		assertTrue(breakRefused(RuinsOfHope.shrine()));
	}

	/** Job 30: near a god's shrine it rises and is found; an infected player's offering brings the daily blessing. */
	@Test
	void shrineRisesAndBlessesAnOffering() {
		OldGods.Patron sun = OldGods.Patron.SUN;
		ServerLevel overworld = HOST.server().m_129783_();
		goTo(overworld, OldGods.spot(HOST.server(), sun));
		assertTrue(HOST.run("tick 40").contains("You have found the shrine of Sun God."));
		BlockPos altar = OldGods.altar(HOST.server(), sun);
		ServerPlayer sp = HOST.player();
		// Clears the day stamp so a blessing from an earlier test does not count as today's.
		OldGods.persisted(sp).m_128473_("shadowslave_blessed_day");
		HOST.run("/ss rank set Dev sleeper");
		// Two offerings are held; one is taken, leaving 1.
		sp.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(sun.offeringItem(), 2));
		assertTrue(rightClick(altar).contains("Sun God blesses you: Fire cannot touch you."));
		assertTrue(sp.m_21023_(sun.blessingEffect()));
		assertEquals(1, sp.m_21205_().m_41613_());
		assertTrue(HOST.run("/shrines").stream().anyMatch(l -> l.startsWith("Sun God, in the waking world at ")));
	}

	/** Offerings are refused to the uninfected, for the wrong item, and a second time the same day; altars cannot be broken. */
	@Test
	void offeringsAreRefusedAndShrinesProtected() {
		OldGods.Patron war = OldGods.Patron.WAR;
		ServerPlayer sp = HOST.player();
		goTo(HOST.server().m_129783_(), OldGods.spot(HOST.server(), war));
		HOST.run("tick 40");
		BlockPos altar = OldGods.altar(HOST.server(), war);
		OldGods.persisted(sp).m_128473_("shadowslave_blessed_day");
		HOST.run("/ss rank set Dev none");
		// Rank none is uninfected, so the shrine stays silent.
		sp.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(war.offeringItem()));
		List<String> out = rightClick(altar);
		assertTrue(out.contains("The shrine is silent. It answers only those the Spell has touched."), out.toString());
		HOST.run("/ss rank set Dev sleeper");
		// With the wrong item, the reply names the offering wanted.
		sp.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42415_));
		out = rightClick(altar);
		assertTrue(out.get(0).endsWith("asks for an offering: Iron Ingot."), out.toString());
		sp.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(war.offeringItem(), 2));
		// The first offering blesses; a second on the same day is refused.
		rightClick(altar);
		assertTrue(rightClick(altar).contains("You have already been blessed here today."));
		assertTrue(breakRefused(altar));
	}
}
