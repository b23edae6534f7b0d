package com.talnolix.dream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.dream.entity.GateWarden;
import com.talnolix.dream.region.RegionSpawner;
import com.talnolix.dream.region.Regions;
import com.talnolix.item.SoulShardItem;
import com.talnolix.memory.Memories;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.soul.SoulStats;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 122-126: the Forgotten Shore - pull, captivity, shards, gateway, tide. */
public class DreamShoreTest {
	/**
	 * One host is booted per class and shared by every test here, so state carries over unless
	 * reset() clears it.
	 */
	private static final Host HOST = Host.boot();

	static ServerPlayer dev() { return HOST.player(); }

	static ServerLevel dream() { return HOST.server().m_129880_(DreamDimensions.DREAM_REALM); }

	/** Leaves the dream and forgets every dream record, as a fresh player. */
	public static void wakeUp(Host host) {
		// Order matters: a live dream is left through DreamRealm first, and a player still in the
		// dream is then moved to the overworld at 0.5, 65, 0.5.
		ServerPlayer p = host.player();
		if (DreamState.get(p).active) DreamRealm.leave(p);
		if (DreamRealm.isInDream(p)) p.m_8999_(host.server().m_129783_(), 0.5, 65, 0.5, 0, 0);
		// The saved dream record and the cached DreamState both go, so no flag such as escaped or
		// stash survives into the next test.
		p.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128473_("shadowslave_dream");
		DreamState.uncache(p);
		host.run("/ss reset Dev");
		// Health goes back to full, so a test that killed or hurt the player does not start the
		// next one wounded.
		p.m_21153_(p.m_21233_());
	}

	/**
	 * Runs after every test, passed or failed, so a failed test cannot leave the player in the
	 * dream.
	 */
	@AfterEach
	void reset() { wakeUp(HOST); }

	private static <T extends Mob> T near(Class<T> type, AABB box) {
		// Only living mobs match; null when none is in the box.
		return dream().m_6443_(type, box, Mob::m_6084_).stream().findFirst().orElse(null);
	}

	private static void kill(Mob mob) {
		// Damage far past any health, credited to the player, so the kill counts as theirs, such
		// as for slain flags or drops.
		mob.m_6469_(dev().m_269291_().m_269075_(dev()), 1.0e6f);
	}

	/** Job 122: a Sleeper gets the countdown, and at nightfall is pulled to the Shore with their gear stashed. */
	@Test
	void sleeperIsPulledToTheShore() {
		ServerPlayer p = dev();
		HOST.run("/ss rank set Dev sleeper");
		p.m_150109_().m_36054_(new ItemStack(Items.f_42000_));
		// Twenty ticks give the Sleeper its countdown before pullAt is read.
		HOST.run("tick 20");
		DreamState st = DreamState.get(p);
		assertTrue(st.pullAt > 0);
		ServerLevel overworld = HOST.server().m_129783_();
		// The overworld is moved straight to pullAt instead of waiting out the countdown.
		overworld.m_8615_(st.pullAt);
		HOST.run("tick 20");
		assertTrue(DreamRealm.isInDream(p));
		assertTrue(DreamState.get(p).active);
		// The gear item has left the inventory and the stash holds something: the pull stashes
		// gear rather than dropping it.
		assertFalse(p.m_150109_().m_18949_(java.util.Set.of(Items.f_42000_)));
		assertFalse(DreamState.get(p).stash.isEmpty());
	}

	/** Job 123: a bound player cannot leave the dream; castle blocks are locked, open ground is not. */
	@Test
	void boundPlayersStayAndCastleIsLocked() {
		ServerPlayer p = dev();
		HOST.run("/ss dream enter @p");
		p.m_8999_(HOST.server().m_129783_(), 0.5, 65, 0.5, 0, 0);
		assertTrue(DreamRealm.isInDream(p));
		dream().m_46597_(new BlockPos(0, 70, -150), Blocks.f_50069_.m_49966_());
		assertTrue(HOST.run("break 0 70 -150").get(0).startsWith("Breaking refused"));
		dream().m_46597_(new BlockPos(100, 70, 60), Blocks.f_50069_.m_49966_());
		assertTrue(HOST.run("break 100 70 60").get(0).startsWith("Broke"));
	}

	/** Job 124: entering a shrine room wakes its guardian; its death lets the shard be claimed and rolls a Supreme memory. */
	@Test
	void guardianGuardsTheShard() {
		ServerPlayer p = dev();
		// The configured chance is kept and forced to 1.0 so the Supreme roll cannot miss; finally
		// puts it back even when an assertion fails.
		double chance = DreamConfig.GUARDIAN_SUPREME_CHANCE.get();
		DreamConfig.GUARDIAN_SUPREME_CHANCE.set(1.0);
		try {
			HOST.run("/ss dream enter @p");
			ShoreShards.Shrine s = ShoreShards.SHRINES.get(0);
			// its room is dug once a player is near on laid ground: the player stands over it until then
			Regions.buildNow(dream(), s.x(), s.z(), 24);
			// Block column z-2 spans z-2 to z-1, so a player at z-1.5 stands on the height read
			// for that column; the x is two blocks off the shrine.
			HOST.run("tp " + (s.x() + 2.5) + " " + dream().m_6924_(Heightmap.Types.MOTION_BLOCKING, s.x() + 2, s.z() - 2) + " " + (s.z() - 1.5));
			HOST.run("tick 20");
			HOST.run("/ss dream shrine 1");
			List<String> out = HOST.run("tick 20");
			assertTrue(out.contains("[title] Guardian of Dawn"), out.toString());
			SoulData data = SoulDataHelper.get(p).orElseThrow();
			String useShrine = "useon " + s.pos().m_123341_() + " " + s.pos().m_123342_() + " " + s.pos().m_123343_();
			// Until the guardian dies, the shrine refuses and the shard stays unclaimed.
			assertTrue(HOST.run(useShrine).contains("The shrine's guardian still stands."));
			assertFalse(ShoreShards.has(data, s));
			Mob guardian = near(Mob.class, p.m_20191_().m_82400_(16));
			kill(guardian);
			// Index 0 is the same shrine as SHRINES.get(0) above.
			assertTrue(ShardGuardians.slain(DreamState.get(p), 0));
			assertNotNull(data.findMemory(Memories.SUPREME.get(0)));
			List<String> got = HOST.run(useShrine);
			assertTrue(ShoreShards.has(data, s));
			String shard = new ItemStack(s.item()).m_41786_().getString();
			assertTrue(got.contains("You receive " + shard + "."), got.toString());
		} finally {
			DreamConfig.GUARDIAN_SUPREME_CHANCE.set(chance);
		}
	}

	/** Job 125: the gateway needs shards and a full core, wakes the Gate Warden, and once it is slain lets the player escape. */
	@Test
	void gatewayWardenAndEscape() {
		ServerPlayer p = dev();
		HOST.run("/ss rank set Dev sleeper");
		HOST.run("/ss dream enter @p");
		HOST.run("/ss dream gateway");
		p.m_6021_(0.5, 120, -207.5);   // steps into the gateway beside the spire top
		List<String> out = touch();
		// With no shards, the touch reports a count with 0 in it and wakes no warden.
		assertTrue(out.stream().anyMatch(l -> l.contains("0")), out.toString());
		assertTrue(near(GateWarden.class, p.m_20191_().m_82400_(64)) == null);
		HOST.run("/ss dream giveshards @p");
		SoulData data = SoulDataHelper.get(p).orElseThrow();
		// Fragments set to the rank's capacity are the full core the gateway asks for.
		data.setFragments(SoulStats.capacity(data.getRank()));
		HOST.run("tick 41");
		touch();
		GateWarden warden = near(GateWarden.class, p.m_20191_().m_82400_(64));
		assertNotNull(warden);
		kill(warden);
		assertTrue(DreamState.get(p).wardenSlain);
		HOST.run("tick 41");
		touch();
		// The escape lands one tick after the touch.
		HOST.run("tick 1");
		assertFalse(DreamRealm.isInDream(p));
		assertTrue(DreamState.get(p).escaped);
		// Escaping lifts the Sleeper to at least Awakened and hands over the Saint's sigil.
		assertTrue(data.getRank().atLeast(Rank.AWAKENED));
		assertTrue(p.m_150109_().m_18949_(java.util.Set.of(DreamRegistry.SAINTS_SIGIL.get())));
	}

	/** A tick standing in the gateway: the host tells the block the player is inside it. */
	private static List<String> touch() { return HOST.run("tick 1"); }

	/** Job 126: a shore mob the player kills under a blood tide drops its soul shards twice. */
	@Test
	void bloodTideDoublesShards() {
		// Forced to 1.0 so a blood tide is sure to come; restored in finally.
		double chance = DreamConfig.BLOOD_TIDE_CHANCE.get();
		DreamConfig.BLOOD_TIDE_CHANCE.set(1.0);
		try {
			HOST.run("/ss dream enter @p");
			HOST.run("/ss dream tide rise");
			HOST.run("tick 100");
			List<ItemEntity> shards = List.of();
			// Up to 60 rounds of 40 ticks (2400 ticks) for a tagged shore mob to appear; a round
			// with no mob, or a kill with no shard nearby, tries again.
			for (int i = 0; i < 60 && shards.isEmpty(); i++) {
				HOST.run("tick 40");
				Mob mob = dream().m_6443_(Mob.class, dev().m_20191_().m_82400_(48), m -> m.m_6084_() && m.m_19880_().contains(RegionSpawner.MOB_TAG))
						.stream().findFirst().orElse(null);
				if (mob == null) continue;
				kill(mob);
				// Only shard items within 2 blocks of the dead mob count.
				shards = dream().m_6443_(ItemEntity.class, mob.m_20191_().m_82400_(2), e -> e.m_32055_().m_41720_() instanceof SoulShardItem);
			}
			// Two stacks of equal size: the drop was doubled, not split in half.
			assertEquals(2, shards.size());
			assertEquals(shards.get(0).m_32055_().m_41613_(), shards.get(1).m_32055_().m_41613_());
		} finally {
			DreamConfig.BLOOD_TIDE_CHANCE.set(chance);
		}
	}

	/** Job 126: at high tide real water floods the maze around the player, and drains at the ebb. */
	@Test
	void tideFloodsAndDrains() {
		HOST.run("/ss dream enter @p");
		HOST.run("/ss dream arrival");
		HOST.run("/ss dream tide rise");
		HOST.run("tick 100");
		int wet = water();
		assertTrue(wet > 0);
		HOST.run("/ss dream tide ebb");
		// The dream clock is put 1000 ahead before the ebb is given time to drain.
		dream().m_8615_(dream().m_46468_() + 1000);
		HOST.run("tick 100");
		assertTrue(water() < wet, wet + " -> " + water());
	}

	/**
	 * Counts water in a 65 by 65 square, -32 to +32 around the player, from ShoreFlood.BOTTOM up
	 * to TOP - 1.
	 */
	private static int water() {
		BlockPos c = dev().m_20183_();
		int n = 0;
		for (BlockPos pos : BlockPos.m_121940_(new BlockPos(c.m_123341_() - 32, ShoreFlood.BOTTOM, c.m_123343_() - 32),
				new BlockPos(c.m_123341_() + 32, ShoreFlood.TOP - 1, c.m_123343_() + 32)))
			if (dream().m_8055_(pos).m_60713_(Blocks.f_49990_)) n++;
		return n;
	}
}
