package com.talnolix.dream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.Regions;
import com.talnolix.dream.region.Waygate;
import com.talnolix.dream.saint.Saints;
import com.talnolix.entity.Saint;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 127-130: coming back to the Dream Realm after the escape, and moving in it. */
class DreamTravelTest {
	/**
	 * One shared host per class; reset() must undo what each test does.
	 */
	private static final Host HOST = Host.boot();

	static {
		// After 40 ticks the Spell's choice is open; it is answered once here for the whole class.
		HOST.run("tick 40");
		answerSpell();
	}

	/** The Spell's choice (40 ticks after login or /ss reset) answered, as a player does first: keys go to an open screen. */
	private static void answerSpell() {
		HOST.run("click Leave it to chance");
		HOST.run("click Commoner");
	}

	@AfterEach
	void reset() {
		// Dream Walk records are dropped before the shared wake-up clears the dream state.
		DreamWalk.forget(HOST.player());
		DreamShoreTest.wakeUp(HOST);
	}

	/**
	 * Every test starts from an escaped player, and fails right here if the escape did not take.
	 */
	private static ServerPlayer escaped() {
		HOST.run("/ss dream enter @p");
		HOST.run("/ss dream escape @p");
		assertTrue(DreamState.get(HOST.player()).escaped);
		return HOST.player();
	}

	/** Job 127: /shore visit takes an escaped Awakened player to the castle with their gear; /shore return brings them back. */
	@Test
	void shoreVisitKeepsGear() {
		// Before any escape, a visit is refused.
		assertEquals(List.of("You cannot visit the Dream Realm right now."), HOST.run("/shore visit"));
		ServerPlayer p = escaped();
		p.m_150109_().m_36054_(new ItemStack(Items.f_42000_));
		HOST.run("/shore visit");
		assertTrue(DreamRealm.isInDream(p));
		assertTrue(DreamState.get(p).visiting);
		// Unlike the first pull, which stashes gear, a visit keeps the item in the inventory.
		assertTrue(p.m_150109_().m_18949_(java.util.Set.of(Items.f_42000_)));
		HOST.run("/shore return");
		assertFalse(DreamRealm.isInDream(p));
	}

	/** Job 128: the sigil calls a Saint, who after talking takes the player on a trip; a sneak-use of the waking stone ends it. */
	@Test
	void saintTripAndWakingStone() {
		ServerPlayer p = escaped();
		HOST.run("use shadowslave:saints_sigil");
		Saint saint = p.m_284548_().m_45976_(Saint.class, p.m_20191_().m_82400_(24)).stream().findFirst().orElse(null);
		assertNotNull(saint);
		// Up to six talks, stopping as soon as the trip has begun.
		for (int i = 0; i < 6 && !DreamRealm.isInDream(p); i++) Saints.talk(p, saint);
		assertTrue(DreamRealm.isInDream(p));
		assertTrue(DreamState.get(p).trip);
		var stone = DreamRegistry.WAKING_STONE.get();
		BlockPos at = p.m_20183_();
		p.m_284548_().m_46597_(at, stone.m_49966_());
		// The main hand is emptied before the sneak-use on the stone.
		p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		HOST.run("sneak on");
		// Sneak is turned off in finally, so a failed use cannot leave the shared player sneaking.
		try {
			HOST.run("useon " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_());
		} finally {
			HOST.run("sneak off");
		}
		assertFalse(DreamRealm.isInDream(p));
		assertFalse(DreamState.get(p).active);
	}

	/** Job 129: the Dream Walk key starts a trip for a Transcendent and ends it again; an Awakened is refused. */
	@Test
	void dreamWalkKey() {
		ServerPlayer p = escaped();
		// An escaped player is only Awakened, so the key is refused.
		HOST.run("key key.shadowslave.dream_walk");
		assertFalse(DreamRealm.isInDream(p));
		HOST.run("/ss rank set Dev transcendent");
		HOST.run("key key.shadowslave.dream_walk");
		assertTrue(DreamRealm.isInDream(p));
		assertTrue(DreamState.get(p).trip);
		HOST.run("tick 101");
		// The Spell's choice is answered again, since keys go to an open screen first.
		answerSpell();
		HOST.run("key key.shadowslave.dream_walk");
		assertFalse(DreamRealm.isInDream(p));
	}

	/** Job 130: stepping into a waygate moves a tripping player to the partner gate, and the camp moves along. */
	@Test
	void waygateMovesPlayerAndCamp() {
		ServerPlayer p = escaped();
		HOST.run("/ss dream trip @p");
		Waygate gate = Regions.gate(Regions.PALE_STEPPE, "isles_road");
		Region to = Regions.byId(gate.target());
		BlockPos in = gate.opening().get(0);
		// The .5 puts the player in the middle of the opening's block.
		p.m_6021_(in.m_123341_() + 0.5, in.m_123342_(), in.m_123343_() + 0.5);   // steps into the waygate
		HOST.run("tick 1");
		assertEquals(to, Regions.of(p));
		// The camp follows to the target region, and the gate is recorded by its key from the Pale
		// Steppe side.
		assertEquals(to.id(), DreamState.get(p).campRegion);
		assertTrue(DreamState.get(p).gates.contains(gate.key(Regions.PALE_STEPPE)));
	}
}
