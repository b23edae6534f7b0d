/*
 * Drives the sacred road through typed Host commands and reads back the chat lines each command
 * returns. talkToSaint spawns a saint in the overworld and interacts with it. useShrine places a
 * Sacred Shrine at a region's arrival point in the dream realm and uses it while holding a chosen
 * stack. Each test resets the test player's road at its start and at its end, so a stage reached
 * in one test does not carry into the next.
 */
package com.talnolix.sacred;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.Regions;
import com.talnolix.registry.ModBlocks;
import com.talnolix.registry.ModItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Host;

class SacredRoadTest {
	/**
	 * Booted once when the class loads; both tests work on its server and its single player.
	 */
	private static final Host HOST = Host.boot();

	private static List<String> talkToSaint() {
		ServerLevel overworld = HOST.server().m_129783_();
		// The player is moved into the overworld first, because an earlier useShrine call may have
		// left them in the dream realm.
		HOST.player().m_8999_(overworld, 0.5, 65, 0.5, 0, 0);
		HOST.run("spawn shadowslave:saint");
		// Only the output of the interact command is returned, so callers see just the saint's
		// reply and not the spawn output.
		return HOST.run("interact shadowslave:saint");
	}

	/** Uses a Sacred Shrine standing in the region, as a right click on the block does. */
	private static List<String> useShrine(Region region, ItemStack held) {
		ServerLevel dream = HOST.server().m_129880_(DreamDimensions.DREAM_REALM);
		BlockPos pos = BlockPos.m_274446_(region.arrival());
		// The shrine replaces whatever block stands at the arrival point, so every region used
		// here gets a fresh shrine.
		dream.m_46597_(pos, ModBlocks.SACRED_SHRINE.get().m_49966_());
		// Adding 1.5 to x puts the player beside the shrine's block rather than inside it, and
		// adding 0.5 to z centres them on it.
		HOST.player().m_8999_(dream, pos.m_123341_() + 1.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0, 0);
		// The shrine's reply depends on this stack: the gate test passes the Sacred Key or
		// ItemStack.f_41583_.
		HOST.player().m_21008_(InteractionHand.MAIN_HAND, held);
		return HOST.run("useon " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
	}

	/** Job 39: a Supreme player talks to a Saint and hears of the road; touching a region's shrine counts on /sacred. */
	@Test
	void saintStartsTheRoadAndShrinesAreTouched() {
		HOST.run("/ss sacred reset Dev");
		HOST.run("/ss rank set Dev supreme");
		assertTrue(talkToSaint().contains("A rumour reaches you: there is a road that leads beyond the Supreme."));
		assertEquals(SacredRoad.HEARD, SacredRoad.stage(HOST.player()));
		Region first = SacredRoad.regions().get(0);
		// Only the ending of the reply is matched, so the count must read 1 after this first
		// shrine.
		assertTrue(useShrine(first, ItemStack.f_41583_).stream().anyMatch(l -> l.endsWith("(1 of seven).")));
		assertEquals(List.of("Touch the shrine of each region: 1 / 7"), HOST.run("/sacred"));
		HOST.run("/ss sacred reset Dev");
	}

	/** The road's gates: Saints ignore non-Supreme souls, shrines stay silent before it, and the trial wants Ravenheart and the key. */
	@Test
	void roadGates() {
		HOST.run("/ss sacred reset Dev");
		HOST.run("/ss rank set Dev sacred");
		// Sacred is a different rank from supreme, so the saint must not pass on the rumour and
		// the stage stays UNHEARD.
		assertTrue(talkToSaint().stream().noneMatch(l -> l.startsWith("A rumour reaches you")));
		assertEquals(SacredRoad.UNHEARD, SacredRoad.stage(HOST.player()));
		assertTrue(useShrine(SacredRoad.regions().get(0), ItemStack.f_41583_).contains("The shrine is silent."));
		// The stage is forced to 2 so that the trial's gates can be reached without touching every
		// shrine.
		HOST.run("/ss sacred stage Dev 2");
		// Any region except Ravenheart; orElseThrow fails the test if Ravenheart is the only
		// region on the road.
		Region other = SacredRoad.regions().stream().filter(r -> r != Regions.RAVENHEART).findFirst().orElseThrow();
		assertTrue(useShrine(other, new ItemStack(ModItems.SACRED_KEY.get())).contains("This is not the shrine you seek. Go to Ravenheart."));
		assertTrue(useShrine(Regions.RAVENHEART, ItemStack.f_41583_).contains("The shrine waits for the Sacred Key."));
		HOST.run("/ss sacred reset Dev");
	}
}
