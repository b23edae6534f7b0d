package com.talnolix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.config.SoulConfig;
import com.talnolix.soul.InfectionMode;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.trait.Traits;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 80-82: soul shards, the Yamato and the re-roll consumables. */
class ShardsYamatoTest {
	private static final Host HOST = Host.boot();

	private static SoulData data() { return SoulDataHelper.get(HOST.player()).orElseThrow(); }

	/** Job 80: a shard is sealed to the uninfected; a Sleeper absorbs it into soul fragments. */
	@Test
	void shardBecomesFragments() {
		HOST.run("/ss rank set Dev none");
		assertEquals(List.of("Used shadowslave:dormant_soul_shard: FAIL", "The shard is sealed. You must be at least a Sleeper to absorb it."),
				HOST.run("use shadowslave:dormant_soul_shard"));
		HOST.run("/ss rank set Dev sleeper");
		HOST.run("/ss attributes clear Dev");   // an awakening may roll a fragment-gain attribute
		// Fragments start at 0, so one shard gives exactly 10.
		data().setFragments(0);
		HOST.run("use shadowslave:dormant_soul_shard");
		assertEquals(10, data().getFragments());
	}

	/** Job 81: a Twinbound gets the bound Yamato at login; its Realm Cut takes them to another realm. */
	@Test
	void twinboundYamatoRealmCut() {
		// The config value is global, so it is saved here and restored in finally.
		List<? extends String> before = SoulConfig.FIXED_ASPECTS.get();
		// An entry of the player's UUID, "=", then an aspect id fixes Dev's aspect, and rejoining
		// applies it at login.
		SoulConfig.FIXED_ASPECTS.set(List.of(HOST.player().m_20148_() + "=shadowslave:twinbound"));
		try {
			HOST.run("/ss rank set Dev sleeper");
			HOST.run("leave Dev");
			HOST.run("join Dev");
			ServerPlayer p = HOST.player();
			int slot = -1;
			// Scans every slot, and the last Yamato found wins.
			for (int i = 0; i < p.m_150109_().m_6643_(); i++)
				if (p.m_150109_().m_8020_(i).m_41720_() instanceof YamatoItem) slot = i;
			assertTrue(slot >= 0, "the Yamato is given");
			assertEquals(p.m_20148_(), YamatoItem.owner(p.m_150109_().m_8020_(slot)));
			assertNotNull(data().ownedMemory(YamatoBond.RED_WAKE));
			// Only slots 0 to 8 can be selected, so a Yamato further in is moved to slot 0 and
			// that slot is selected.
			p.m_150109_().f_35977_ = slot < 9 ? slot : 0;
			if (slot >= 9) p.m_150109_().m_6836_(0, p.m_150109_().m_8016_(slot));
			p.m_21205_().m_41682_(p.m_284548_(), p, net.minecraft.world.InteractionHand.MAIN_HAND);
			assertNotEquals(Level.f_46428_, p.m_9236_().m_46472_());
		} finally {
			SoulConfig.FIXED_ASPECTS.set(before);
			// Returns the player to the overworld at 0, 64, 0 whether or not the cut worked.
			HOST.player().m_8999_(HOST.server().m_129783_(), 0, 64, 0, 0, 0);
		}
	}

	/** Job 82: a Dream Shard infects now; Ichor rolls a heritage trait; a sneak-used Severed Thread re-rolls the Aspect. */
	@Test
	void rerollConsumables() {
		HOST.run("/ss rank set Dev none");
		// Even in CHANCE mode, a Dream Shard infects at once.
		data().setInfectionMode(InfectionMode.CHANCE);
		HOST.run("use shadowslave:dream_shard");
		assertTrue(data().getRank().isInfected());

		HOST.run("use shadowslave:ichor");
		assertNotNull(Traits.heritageOf(data()));

		HOST.run("/ss rank set Dev sleeper");
		HOST.run("/ss aspect set Dev shadowslave:memory_crafter");
		ResourceLocation old = data().getAspect();
		assertTrue(HOST.run("use shadowslave:severed_thread").toString().contains("FAIL"), "unsneaked it only warns");
		assertEquals(old, data().getAspect());
		// Sneaking is switched off in finally so it never leaks into later tests.
		HOST.run("sneak on");
		try {
			HOST.run("use shadowslave:severed_thread");
		} finally {
			HOST.run("sneak off");
		}
		assertNotEquals(old, data().getAspect());
	}

	/** Job 82 rules: Ichor is for the infected; a Dream Shard does nothing to one already infected. */
	@Test
	void consumableRefusals() {
		HOST.run("/ss rank set Dev none");
		assertEquals(List.of("Used shadowslave:ichor: FAIL", "Only an infected soul can drink Ichor."), HOST.run("use shadowslave:ichor"));
		HOST.run("/ss rank set Dev sleeper");
		// A Sleeper is already infected, so the shard fails.
		assertEquals(List.of("Used shadowslave:dream_shard: FAIL", "The Spell is already in you. The shard stays cold."), HOST.run("use shadowslave:dream_shard"));
	}
}
