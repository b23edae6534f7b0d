package com.talnolix.rift;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolix.aspect.Aspects;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.region.Regions;
import com.talnolix.memory.EchoForms;
import com.talnolix.rift.dream.CinderRegion;
import com.talnolix.rift.dream.front.FrontRegion;
import com.talnolix.rift.entity.RealmBoss;
import com.talnolix.rift.monarch.Monarch;
import com.talnolix.rift.relic.MythicFront;
import com.talnolix.rift.relic.Relics;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 185, 186, 191-193: seasons, the Mythic Front, key rebinding, admin tools and the host hooks. */
class RiftMetaTest {
	/**
	 * Shared host for the class; season and presets are set back at the end of their tests.
	 */
	private static final Host HOST = Host.boot();

	/**
	 * Spawns a Rift Warden and adds it to the level, so its health already carries any join-time
	 * modifiers when read.
	 */
	private static RealmBoss boss(ServerLevel level, double x, double y, double z) {
		RealmBoss b = RiftRegistry.RIFT_WARDEN.get().m_20615_(level);
		b.m_6034_(x, y, z);
		level.m_7967_(b);
		return b;
	}

	/** Job 185: an op sets the season; the Fulling pays +50% coins and strengthens realm bosses that join. */
	@Test
	void fullingSeasonModifiers() {
		ServerPlayer p = HOST.player();
		HOST.run("/riftbound season set 1");
		// Both bosses spawn at the same point (3000, 65, 3000), so only the season differs between
		// them.
		double plain = boss(p.m_284548_(), 3000, 65, 3000).m_21233_();
		assertEquals(List.of("Season set."), HOST.run("/riftbound season set 6"));
		assertEquals("Season 6/7: The Fulling (7 days left)", HOST.run("/riftbound season").get(0));
		assertEquals(1.5, Seasons.coinMul(HOST.server()));
		assertEquals(plain * 1.25, boss(p.m_284548_(), 3000, 65, 3000).m_21233_(), 0.01);
		HOST.run("/riftbound season set 1");
		// Season 1 itself pays 1.1, so the coin multiplier is not 1.0 outside the Fulling.
		assertEquals(1.1, Seasons.coinMul(HOST.server()));
	}

	/** Job 186: a realm boss on this week's Mythic Front is doubled in health and drops Mythic Shards to those near. */
	@Test
	void mythicFrontBossAndShards() {
		ServerPlayer p = HOST.player();
		FrontRegion f = MythicFront.current(HOST.server());
		assertTrue(HOST.run("/riftbound mythic").get(0).startsWith("This week's Mythic Front: "));
		ServerLevel dream = HOST.server().m_129880_(DreamDimensions.DREAM_REALM);
		// Centre of the front's bounds; minX 0 and maxX 100 give x 50.
		double x = (f.minX() + f.maxX()) / 2.0, z = (f.minZ() + f.maxZ()) / 2.0;
		p.m_8999_(dream, x, 120, z, 0, 0);
		double plain = boss(p.m_284548_(), 3000, 65, 3000).m_21233_();
		RealmBoss mythic = boss(dream, x + 2, 120, z);
		assertTrue(MythicFront.isMythic(mythic));
		// At least double the plain boss, with 0.01 allowed for rounding.
		assertTrue(mythic.m_21233_() >= plain * 2 - 0.01);
		mythic.m_21153_(0);
		mythic.m_6667_(mythic.m_269291_().m_287172_());
		assertTrue(p.m_150109_().m_18947_(Relics.MYTHIC_SHARD.get()) >= 2);
		// Survival players are kept in the dream, so creative is set only for the move out.
		p.f_8941_.m_143473_(GameType.CREATIVE);
		p.m_8999_(HOST.server().m_129783_(), 0.5, 65, 0.5, 0, 0);
		p.f_8941_.m_143473_(GameType.SURVIVAL);
	}

	/** Job 191: /riftbound keys opens the rebinding screen; keytest lists every Alt binding. */
	@Test
	void keyScreenAndKeyTest() {
		HOST.run("/riftbound keys");
		List<String> screen = HOST.run("screen");
		assertEquals("[screen KeyScreen]", screen.get(0));
		assertTrue(screen.contains("Riftbound Keys"));
		HOST.client().m_91152_(null);
		List<String> test = HOST.run("/riftbound keytest");
		assertTrue(test.contains("  key.ssriftbound.alt.memory_use = key.keyboard.v"), test.toString());
		HOST.run("/riftbound keytest");   // toggles it off again
	}

	/** Job 192: diag dumps the state; presets write the config; an unknown preset changes nothing. */
	@Test
	void diagAndPresets() {
		assertTrue(HOST.run("/riftbound diag").stream().anyMatch(l -> l.startsWith("Riftbound regions registered: ")));
		int siege = RiftConfig.SIEGE_CHANCE_PERCENT.get();
		// The unknown preset must leave the value exactly as it was read before.
		assertEquals(List.of("Unknown preset. Use casual, standard or hardcore."), HOST.run("/riftbound preset bogus"));
		assertEquals(siege, RiftConfig.SIEGE_CHANCE_PERCENT.get());
		HOST.run("/riftbound preset hardcore");
		assertEquals(40, RiftConfig.SIEGE_CHANCE_PERCENT.get());
		assertEquals(3, RiftConfig.ABYSS_COOLDOWN_DAYS.get());
		// Standard is applied last so later tests see siege chance 15 again.
		HOST.run("/riftbound preset standard");
		assertEquals(15, RiftConfig.SIEGE_CHANCE_PERCENT.get());
		assertTrue(HOST.run("/riftbound court fix").get(0).startsWith("Gate Court: "));
	}

	/** Job 193: the host's registries carry the Riftbound additions through RiftHooks. */
	@Test
	void hostHooksFoldRiftboundIn() {
		assertSame(CinderRegion.INSTANCE, Regions.byId(CinderRegion.INSTANCE.id()));
		assertTrue(Regions.ALL.containsAll(FrontRegion.ALL));
		assertTrue(Aspects.isKnown(Riftbound.RIFT_WALKER));
		assertEquals("monarch_frost", EchoForms.formName(Monarch.FROST.aspect()));
		// pale_steppe is a host region; the Gate Court road must have been added to its waygates.
		assertTrue(Regions.byId(new net.minecraft.resources.ResourceLocation("shadowslave", "pale_steppe")).waygates().stream()
						.anyMatch(g -> g.id().equals("gate_court_road")));
	}
}
