/*
 * Checks the Divine ladder behind /climb up: a paid first step, the status line, the /ss climb
 * override, and each refusal message. Both tests act on the player Dev of a shared Host and reset
 * the soul when done.
 */
package com.talnolix.climb;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolix.registry.ModItems;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 13: the Divine Climb. */
class DivineClimbTest {
	private static final Host HOST = Host.boot();

	/** Job 13: a Divine soul with the reprise feat pays 3 shards for the first step: +4 HP, +1 damage; ss climb sets the step. */
	@Test
	void climbFirstStep() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss rank set Dev divine");
		DivineClimb.recordFeat(p, "reprise");
		// Exactly three shards go into slot 30, the first step's price, so the slot must be empty
		// after climbing.
		p.m_150109_().f_35974_.set(30, new ItemStack(ModItems.DIVINE_SOUL_SHARD.get(), 3));
		assertTrue(HOST.run("/climb up").contains("You climb to the First Step."));
		assertEquals(1, DivineClimb.step(p));
		assertTrue(p.m_150109_().f_35974_.get(30).m_41619_());
		// The step's health bonus is looked up by its fixed modifier UUID and must be 4.
		assertEquals(4.0, p.m_21051_(Attributes.f_22276_).m_22111_(java.util.UUID.fromString("c11b0001-7a2e-4c3d-9b8e-5f4a3b2c1d01")).m_22218_());
		assertEquals("The Divine ladder: step 1 of 5", HOST.run("/climb").get(0));
		HOST.run("/ss climb Dev 0");
		assertEquals(0, DivineClimb.step(p));
		HOST.run("/ss reset Dev");
	}

	/** Refusals: not Divine, a missing feat, too few shards, the top. */
	@Test
	void refusals() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss reset Dev");
		assertEquals(List.of("Only a Divine soul can climb the ladder."), HOST.run("/climb up"));
		HOST.run("/ss rank set Dev divine");
		// From step 1 the next climb asks for the God Remnant feat instead of reprise.
		HOST.run("/ss climb Dev 1");
		assertEquals(List.of("To climb further, defeat a God Remnant."), HOST.run("/climb up"));
		DivineClimb.recordFeat(p, "remnant");
		// Four shards are too few for the next step, and a refused climb must leave all four in
		// slot 31.
		p.m_150109_().f_35974_.set(31, new ItemStack(ModItems.DIVINE_SOUL_SHARD.get(), 4));
		assertEquals(List.of("You do not have enough Divine soul shards for the next step."), HOST.run("/climb up"));
		assertEquals(4, p.m_150109_().f_35974_.get(31).m_41613_());
		HOST.run("/ss climb Dev 5");
		assertEquals(List.of("You have reached the top of the ladder."), HOST.run("/climb up"));
		p.m_150109_().f_35974_.set(31, ItemStack.f_41583_);
		HOST.run("/ss climb Dev 0");
		HOST.run("/ss reset Dev");
	}
}
