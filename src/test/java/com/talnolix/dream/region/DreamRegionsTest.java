package com.talnolix.dream.region;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.TalnoLix;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.DreamState;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 131-135 and 138: the inland regions - bosses, spawns, hazards, terrain, loot, creatures. */
class DreamRegionsTest {
	private static final Host HOST = Host.boot();

	static ServerLevel dream() { return HOST.server().m_129880_(DreamDimensions.DREAM_REALM); }

	/** An escaped player on a Saint's trip, standing in the region. */
	private static ServerPlayer tripTo(String region) {
		HOST.run("/ss dream enter @p");
		HOST.run("/ss dream escape @p");
		HOST.run("/ss dream trip @p");
		HOST.run("tick 41");   // the trip's arrival is watched (and put back) for 40 ticks
		HOST.run("/ss dream region " + region);
		assertTrue(DreamState.get(HOST.player()).trip);
		return HOST.player();
	}

	@AfterEach
	void reset() {
		com.talnolix.dream.DreamShoreTest.wakeUp(HOST);
	}

	/** Job 131: walking into the Barrow King's arena wakes him; his death pays coins and his memory once, then he rests. */
	@Test
	void barrowKingArena() {
		ServerPlayer p = tripTo("pale_steppe");
		RegionBoss boss = Regions.PALE_STEPPE.bosses().get(0);
		SoulData data = SoulDataHelper.get(p).orElseThrow();
		long coins = data.getCoins();
		HOST.run("/ss dream boss " + boss.key());   // beside the arena, its ground laid
		p.m_6021_(boss.arena().f_82479_, boss.arena().f_82480_, boss.arena().f_82481_);
		HOST.run("tick 20");
		Mob king = dream().m_6443_(Mob.class, new AABB(boss.spawn(), boss.spawn()).m_82400_(boss.leash()),
				m -> m.m_19880_().contains(RegionBosses.TAG)).stream().findFirst().orElse(null);
		assertNotNull(king);
		king.m_6469_(p.m_269291_().m_269075_(p), 1.0e6f);
		assertTrue(DreamState.get(p).bossSlain(boss.key()));
		assertTrue(data.getCoins() > coins);
		assertNotNull(data.findMemory(TalnoLix.id("barrow_crown")));
		HOST.run("tick 20");
		assertTrue(dream().m_6443_(Mob.class, new AABB(boss.spawn(), boss.spawn()).m_82400_(boss.leash()),
				m -> m.m_6084_() && m.m_19880_().contains(RegionBosses.TAG)).isEmpty());
	}

	/** Job 132: creatures of the region's table spawn near a player on the Steppe. */
	@Test
	void steppeCreaturesSpawn() {
		ServerPlayer p = tripTo("pale_steppe");
		p.m_6021_(p.m_20185_() + 80, p.m_20186_(), p.m_20189_());
		HOST.run("tick 400");
		List<Mob> mobs = dream().m_6443_(Mob.class, p.m_20191_().m_82400_(96), Mob::m_6084_);
		assertFalse(mobs.isEmpty());
	}

	/** Job 133: out of camp, Ravenheart's crimson fog warns a player without the Ravenbound set, once. */
	@Test
	void ravenheartFogWarns() {
		ServerPlayer p = tripTo("ravenheart");
		p.m_6021_(p.m_20185_() + 40, p.m_20186_(), p.m_20189_() - 80);
		assertEquals(Regions.RAVENHEART, Regions.of(p));
		List<String> out = HOST.run("tick 40");
		assertTrue(out.stream().anyMatch(l -> l.contains("A crimson fog closes in.")), out.toString());
		assertFalse(HOST.run("tick 40").stream().anyMatch(l -> l.contains("A crimson fog closes in.")));
	}

	/** Job 134: the tiles around a player in a region are built as they come near. */
	@Test
	void terrainIsBuiltAroundThePlayer() {
		ServerPlayer p = tripTo("bastion");
		RegionWorld world = RegionWorld.get(dream(), Regions.BASTION);
		HOST.run("tick 40");
		assertTrue(world.isBuiltAt(p.m_146903_(), p.m_146907_()));
		assertFalse(dream().m_8055_(p.m_20183_().m_7495_()).m_60795_());
	}

	/** Job 135: a Steppe cache spot gets its chest once a player comes near, filled from its table when first opened;
	 *  shadowslave chest tables get the water pool as they load. */
	@Test
	void lootCachesAndWaterPool() throws ReflectiveOperationException {
		ServerPlayer p = tripTo("pale_steppe");
		RegionWorld world = RegionWorld.get(dream(), Regions.PALE_STEPPE);
		ChestBlockEntity chest = null;
		for (int i = 0; i < 6 && chest == null; i++) {   // a spot whose ground does not pass place()'s checks gets no chest
			LootCaches.Spot s = LootCaches.spots(Regions.PALE_STEPPE, world.seed()).get(i);
			p.m_6021_(s.x() + 3, p.m_20186_(), s.z());
			HOST.run("tick 60");
			assertTrue(world.siteBuilt("loot_cache_" + i));
			for (int y = dream().m_141937_(); y < 320 && chest == null; y++)
				if (dream().m_7702_(new BlockPos(s.x(), y, s.z())) instanceof ChestBlockEntity c) chest = c;
		}
		assertNotNull(chest);
		BlockPos at = chest.m_58899_();
		HOST.run("useon " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_());
		assertFalse(chest.m_7983_());
		assertTrue(pools("chests/steppe/barrow").contains("shadowslave_water"));
		assertFalse(pools("entities/barrow_wight").contains("shadowslave_water"));
	}

	/** The names of the pools of a table as the host loaded it. */
	private static List<String> pools(String path) throws ReflectiveOperationException {
		var f = LootTable.class.getDeclaredField("pools");
		f.setAccessible(true);
		return ((List<?>) f.get(HOST.server().lootTable(TalnoLix.id(path)))).stream().map(pool -> ((LootPool) pool).getName()).toList();
	}

	/** Job 138: every Dream creature spawns as a living mob with its attributes; its spawn egg used on a block hatches it. */
	@Test
	void dreamCreaturesSpawn() {
		for (String id : List.of("carapace_scavenger", "dark_sea_wretch", "abyss_crawler", "sunken_sentinel", "cliff_gaunt",
				"barrow_wight", "gale_strider", "lake_lurker", "chained_wyrm", "fallen_devil", "marrow_crawler", "keeper_of_the_empty")) {
			List<String> out = HOST.run("spawn shadowslave:" + id);
			assertTrue(out.get(0).startsWith("Spawned ") && !out.get(0).contains("(health 0.0)"), out.toString());
		}
		HOST.run("tp 200.5 -60 200.5 minecraft:overworld");
		HOST.run("use shadowslave:gale_strider_spawn_egg");
		HOST.run("useon 200 -61 203");
		assertTrue(HOST.run("interact shadowslave:gale_strider").get(0).startsWith("Interacted with Gale Strider"));
	}

	/** Job 138: a Chained Wyrm keeps its 7 attack damage once its first tick sets its size. */
	@Test
	void chainedWyrmKeepsItsDamage() {
		String spawned = HOST.run("spawn shadowslave:chained_wyrm").get(0);
		HOST.run("tick 1");
		Mob wyrm = (Mob) HOST.player().m_284548_().m_6815_(Integer.parseInt(spawned.replaceAll(".*#(\\d+).*", "$1")));
		assertEquals(7.0, wyrm.m_21133_(Attributes.f_22281_));
	}
}
