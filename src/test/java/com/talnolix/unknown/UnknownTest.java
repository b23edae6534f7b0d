package com.talnolix.unknown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.DreamRealm;
import com.talnolix.dream.DreamTravel;
import com.talnolix.dream.region.Regions;
import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.PrimaryLevelData;
import org.junit.jupiter.api.Test;
import standin.Host;

class UnknownTest {
	private static final Host HOST = Host.boot();

	/** On a Dream Realm trip, standing a few blocks before the door in The Empty. */
	private static void walkToTheDoor() {
		ServerPlayer sp = HOST.player();
		DreamRealm.beginTrip(sp);
		HOST.run("tick 1");
		DreamTravel.forget(sp); // arrived; walking on from the landing spot
		BlockPos door = Regions.THE_EMPTY.door();
		// Five blocks before the door, at z − 5.5 from its centre, which is still near enough to
		// count as standing before it.
		sp.m_8999_(HOST.server().m_129880_(DreamDimensions.DREAM_REALM), door.m_123341_() + 0.5, door.m_123342_(), door.m_123343_() - 5.5, 0, 0);
	}

	/** Ticks with The Empty's own creatures held where they stand (no AI): these tests are about the door and the Herald, not the fight. */
	private static List<String> tickHolding(int ticks) {
		ServerPlayer sp = HOST.player();
		List<String> out = new java.util.ArrayList<>();
		// Steps of 5 ticks, so a count that is not a multiple of 5 is rounded up.
		for (int t = 0; t < ticks; t += 5) {
			Mob herald = Herald.current(HOST.server().m_129880_(DreamDimensions.DREAM_REALM));
			// Re-applied every 5 ticks, so mobs that spawn meanwhile are also held. The Herald
			// alone keeps its AI.
			for (Mob m : sp.m_284548_().m_6443_(Mob.class, sp.m_20191_().m_82400_(64), m -> m != herald)) m.m_21557_(true);
			out.addAll(HOST.run("tick 5"));
		}
		return out;
	}

	private static void nextDay() {
		PrimaryLevelData data = (PrimaryLevelData) HOST.server().m_129783_().m_6106_();
		// Day time and game time both move 24000 ticks, one full day, so once-a-day rules see a
		// new day.
		HOST.server().m_129783_().m_8615_(HOST.server().m_129783_().m_46468_() + 24000);
		data.m_6253_(data.m_6793_() + 24000);
	}

	/** Job 45: a scare raises madness and shows her name; /madness reports it; an Anchoring Candle calms it. */
	@Test
	void scareRaisesMadnessAndCandleCalms() {
		HOST.run("/ss keys Dev clear"); // keys lend resistance to the unknown
		HOST.run("/ss rank set Dev awakened");
		HOST.run("/ss madness Dev set 0");
		List<String> out = HOST.run("/ss unknown Dev scare");
		// A scare from 0 adds 10 madness.
		assertTrue(out.containsAll(List.of("[title] The Unknowable", "Madness: 10")), out.toString());
		assertEquals(List.of("Madness: 10"), HOST.run("/madness"));
		assertTrue(HOST.run("use shadowslave:anchoring_candle").contains("The candle calms you. Madness: 0"));
		assertEquals(0f, Madness.get(HOST.player()));
	}

	/** Warnings fire as brackets are crossed; at 100 the mind breaks: one rank lost and death. Divine souls are immune. */
	@Test
	void madnessBreakingPointAndImmunity() {
		HOST.run("/ss keys Dev clear");
		HOST.run("/ss rank set Dev ascended");
		HOST.run("/ss madness Dev set 0");
		assertTrue(HOST.run("/ss madness Dev add 50").contains("Something at the edge of your mind is watching."));
		// From 50, adding 100 crosses the breaking point. Madness resets to 0 and the soul drops
		// one rank, from Ascended to Awakened.
		List<String> out = HOST.run("/ss madness Dev add 100");
		assertTrue(out.contains("Madness overwhelms you. Your Memories and Echoes lose some of their strength."), out.toString());
		assertEquals(Rank.AWAKENED, SoulDataHelper.get(HOST.player()).orElseThrow().getRank());
		assertEquals(0f, Madness.get(HOST.player()));
		assertTrue(HOST.player().m_21224_());
		HOST.player().m_21153_(HOST.player().m_21233_()); // up again, as a respawn would
		HOST.run("/ss rank set Dev divine");
		HOST.run("/ss madness Dev add 30");
		// A Divine soul gains no madness, even from 30.
		assertEquals(0f, Madness.get(HOST.player()));
		HOST.player().m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		// An empty hand and no cooldown let the candle be used again. With madness at 0 it only
		// reports a calm mind.
		HOST.player().m_36335_().m_41524_(com.talnolix.registry.ModItems.ANCHORING_CANDLE.get(), 0);
		assertTrue(HOST.run("use shadowslave:anchoring_candle").contains("Your mind is already calm."));
	}

	/** Job 46: a compass carried in the Dream Realm points to The Empty; reaching the door is told and flagged. */
	@Test
	void compassPointsToTheEmptyAndTheDoorIsReached() {
		ServerPlayer sp = HOST.player();
		HOST.run("/ss rank set Dev supreme");
		ItemStack compass = new ItemStack(Items.f_42522_);
		ItemStack own = new ItemStack(Items.f_42522_);
		// This compass already has its own lodestone at 1,2,3. It must keep it, and only the plain
		// compass is redirected.
		own.m_41784_().m_128365_("LodestonePos", NbtUtils.m_129224_(new BlockPos(1, 2, 3)));
		sp.m_150109_().m_6836_(30, compass);
		sp.m_150109_().m_6836_(31, own);
		// Clearing "last" lets the door message fire now instead of waiting out its interval.
		Madness.persisted(sp).m_128469_(Facing.STORY).m_128473_("last");
		walkToTheDoor();
		assertTrue(tickHolding(40).contains("You stand before the door. You hold " + com.talnolix.keys.Keys.count(sp) + " keys."));
		assertEquals(Facing.target(), NbtUtils.m_129239_(compass.m_41783_().m_128469_("LodestonePos")));
		assertEquals(new BlockPos(1, 2, 3), NbtUtils.m_129239_(own.m_41783_().m_128469_("LodestonePos")));
		assertTrue(Madness.persisted(sp).m_128469_(Facing.STORY).m_128471_("door"));
		// The message does not repeat within the next 40 ticks.
		assertTrue(tickHolding(40).stream().noneMatch(l -> l.startsWith("You stand before the door"))); // once in a while
		DreamRealm.wake(sp);
		HOST.run("tick 40");
		assertEquals(HOST.server().m_129783_(), sp.m_9236_());
		// After waking outside the Dream Realm, the redirected compass loses its tag entirely.
		assertNull(compass.m_41783_());
	}

	/** Job 47: a Divine soul in The Empty draws the Faceless Herald; its fall pays those near. Once a day, never for lesser souls. */
	@Test
	void heraldComesToTheDivineAndPaysOnDeath() {
		ServerPlayer sp = HOST.player();
		ServerLevel dream = HOST.server().m_129880_(DreamDimensions.DREAM_REALM);
		// A new day, so a Herald that came earlier today does not block this one.
		nextDay();
		HOST.run("/ss rank set Dev supreme");
		walkToTheDoor();
		// A Supreme soul draws no Herald in 100 ticks.
		tickHolding(100);
		assertNull(Herald.current(dream));
		HOST.run("/ss rank set Dev divine");
		assertTrue(tickHolding(100).contains("Something pale walks out of the empty places. The Herald has come."));
		Mob herald = Herald.current(dream);
		assertNotNull(herald);
		long coins = Wallet.balance(sp, Currency.COINS);
		// 1e9 damage kills the Herald in one blow credited to the player.
		herald.m_6469_(sp.m_269291_().m_269075_(sp), 1e9f);
		assertTrue(HOST.run("").contains("The Herald falls, and the empty places are quiet again."));
		// The fall pays the nearby player at least 8000 coins.
		assertTrue(Wallet.balance(sp, Currency.COINS) >= coins + 8000);
		tickHolding(100);
		assertNull(Herald.current(dream)); // not again the same day
		nextDay();
		tickHolding(100);
		assertNotNull(Herald.current(dream));
		// Removes the Herald so later tests start with none.
		Herald.current(dream).m_146870_();
	}
}
