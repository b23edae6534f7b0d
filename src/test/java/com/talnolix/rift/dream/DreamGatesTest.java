package com.talnolix.rift.dream;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.DreamTravel;
import com.talnolix.dream.region.Regions;
import com.talnolix.dream.region.Waygate;
import com.talnolix.rift.dream.court.CourtTrip;
import com.talnolix.rift.dream.court.GateCourtRegion;
import com.talnolix.rift.dream.front.FrontLayout;
import com.talnolix.rift.dream.front.FrontRegion;
import com.talnolix.rift.dream.front.HubGates;
import com.talnolix.rift.dream.realm.GateWorld;
import com.talnolix.rift.dream.realm.RealmGate;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 172-174: the Reliquary gate, the frontier regions and the overworld gate ruins. */
class DreamGatesTest {
	private static final Host HOST = Host.boot();

	private static ServerLevel dream() { return HOST.server().m_129880_(DreamDimensions.DREAM_REALM); }

	/** Back to the overworld spawn (creative for the move: the dream keeps survival players in). */
	private static void home() {
		ServerPlayer p = HOST.player();
		p.f_8941_.m_143473_(GameType.CREATIVE);
		p.m_8999_(HOST.server().m_129783_(), 0.5, 65, 0.5, 0, 0);
		p.f_8941_.m_143473_(GameType.SURVIVAL);
	}

	private static void toSteppe(ServerPlayer p) {
		Waygate g = HubGates.entry();
		p.m_8999_(dream(), g.exit().f_82479_, g.exit().f_82480_, g.exit().f_82481_, 0, 0);
	}

	/** Job 172: with the gate forced open, an Ascended dreamer enters the Cinder Reach; the cooldown then holds. */
	@Test
	void reliquaryEnterAndCooldown() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss rank set Dev ascended");
		HOST.run("/reliquary admin reset Dev");
		HOST.run("/reliquary admin open 3");
		assertTrue(ReliquaryGate.isOpen(HOST.server()));
		toSteppe(p);
		HOST.run("/reliquary enter");
		assertSame(CinderRegion.INSTANCE, Regions.of(p));
		assertTrue(ReliquaryGate.cooldownLeft(p) > 0);
		toSteppe(p);
		assertEquals(ReliquaryGate.Result.COOLDOWN, ReliquaryGate.tryEnter(p));
		home();
		HOST.run("/reliquary admin reset Dev");
		HOST.run("/reliquary admin close");
		HOST.run("/ss reset Dev");
	}

	/** Job 172 rules: refusals in order (outside the dream, rank, closed), and a forced close outranks the schedule. */
	@Test
	void reliquaryRefusals() {
		ServerPlayer p = HOST.player();
		HOST.run("/reliquary admin reset Dev");
		home();
		assertEquals(ReliquaryGate.Result.NOT_IN_DREAM, ReliquaryGate.tryEnter(p));
		toSteppe(p);
		HOST.run("/ss rank set Dev sleeper");
		assertEquals(ReliquaryGate.Result.RANK, ReliquaryGate.tryEnter(p));
		HOST.run("/ss rank set Dev ascended");
		HOST.run("/reliquary admin close");
		assertEquals(ReliquaryGate.Result.CLOSED, ReliquaryGate.tryEnter(p));
		assertEquals(1, ReliquaryGate.days(1));
		assertEquals(2, ReliquaryGate.days(ReliquaryGate.DAY + 1));
		home();
		HOST.run("/ss reset Dev");
	}

	/** Job 173: a Gate Court gate takes a ranked dreamer to its front and remembers the trip; below rank it refuses. */
	@Test
	void courtGateLeadsToItsFrontByRank() {
		ServerPlayer p = HOST.player();
		Waygate light = HubGates.courtGates().stream().filter(g -> g.id().equals(HubGates.courtId(FrontRegion.LIGHT))).findFirst().orElseThrow();
		p.m_8999_(dream(), light.exit().f_82479_, light.exit().f_82480_, light.exit().f_82481_, 0, 0);
		HOST.run("/ss rank set Dev sleeper");
		DreamTravel.enter(p, GateCourtRegion.INSTANCE, light);
		assertSame(GateCourtRegion.INSTANCE, Regions.of(p), "below rank: stays in the Court");
		assertFalse(CourtTrip.is(p, FrontRegion.LIGHT.id().toString()));
		HOST.run("/ss rank set Dev supreme");
		DreamTravel.enter(p, GateCourtRegion.INSTANCE, light);
		assertTrue(CourtTrip.is(p, FrontRegion.LIGHT.id().toString()));
		CourtTrip.clear(p);
		home();
		HOST.run("/ss reset Dev");
	}

	/** Job 173: on the Crusade Front trench posts stand 3 blocks either side of the trench line at z 144. */
	@Test
	void crusadePostsFlankTheTrenchLine() {
		HOST.run("/ss dream region ironfall_front");   // arrives at z 153.5, its ground laid around
		FrontLayout l = FrontRegion.CRUSADE.layout;
		boolean post = false;
		for (int x = l.cx - 40; x <= l.cx + 40; x++) for (int z : new int[]{141, 147}) {
			BlockPos g = new BlockPos(x, l.groundY(x, z), z);
			post |= dream().m_8055_(g.m_6630_(1)).m_60713_(Blocks.f_50183_) && dream().m_8055_(g.m_6630_(3)).m_60713_(Blocks.f_50183_);
		}
		assertTrue(post, "a post beside the trench line");
		home();
	}

	/** Job 174: the light gate ruin is built when a player comes near; stepping into it leads to the Radiant Expanse. */
	@Test
	void gateRuinBuildsAndLeadsToItsFront() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss rank set Dev supreme");
		HOST.run("/riftbound gates tp light");
		HOST.run("tick 5");
		BlockPos c = GateWorld.get(HOST.server()).built[RealmGate.LIGHT.ordinal()];
		assertNotNull(c, "built near the player");
		HOST.run("tick 130");
		p.m_6021_(c.m_123341_() + 0.5, c.m_123342_() + 1, c.m_123343_() - 5);
		HOST.run("tick 10");
		assertSame(FrontRegion.LIGHT, Regions.of(p));
		home();
		HOST.run("/ss reset Dev");
	}
}
