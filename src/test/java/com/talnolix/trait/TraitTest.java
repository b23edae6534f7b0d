package com.talnolix.trait;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.network.ModNetwork;
import com.talnolix.network.ThreadmenderActionPacket;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;

class TraitTest {
	private static final Host HOST = Host.boot();
	private static final ResourceLocation IRONHIDE = new ResourceLocation("shadowslave", "ironhide");
	private static final ResourceLocation NIMBLE = new ResourceLocation("shadowslave", "nimble");

	@BeforeAll
	static void awayFromTheSpawnVillage() {
		// nightmare creatures are kept out of the warded spawn village once it stands
		HOST.player().m_6021_(300.5, 65, 300.5);
	}

	private static SoulData data() { return SoulDataHelper.get(HOST.player()).orElseThrow(); }

	private static void kill(String id) {
		HOST.run("spawn " + id);
		Entity last = null;
		// Keeps the last living match in the level's entity order. If nothing matched, last stays
		// null and the kill below throws.
		for (Entity e : HOST.player().m_284548_().m_8583_())
			if (e.m_6084_() && id.equals(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()).toString())) last = e;
		last.m_6074_();
	}

	/** Job 92: /ss attributes add gives a trait whose stat applies (Quick Study: +25% xp); reroll rolls 3; clear empties. */
	@Test
	void attributesAddRerollClear() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss attributes clear Dev");
		HOST.run("/ss attributes add Dev shadowslave:quick_study");
		int xp = p.f_36079_;
		p.m_6756_(100);
		// Quick Study's +25%: giving 100 xp adds 125.
		assertEquals(xp + 125, p.f_36079_);
		HOST.run("/ss attributes reroll Dev");
		// A reroll yields ROLLED traits, whatever was held before.
		assertEquals(Traits.ROLLED, data().getTraits().size());
		HOST.run("/ss attributes clear Dev");
		assertTrue(data().getTraits().isEmpty());
		assertEquals(List.of("Unknown soul attribute."), HOST.run("/ss attributes add Dev shadowslave:nope"));
	}

	/** Job 93: at a Threadmender, an infected soul pays corrupted shards to choose a trait in a slot. */
	@Test
	void threadmenderChooseCostsShards() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss rank set Dev sleeper");
		HOST.run("spawn shadowslave:threadmender");
		HOST.run("/ss attributes clear Dev");
		HOST.run("/ss attributes add Dev shadowslave:ironhide");
		// no shards: refused, nothing changes
		ModNetwork.sendToServer(new ThreadmenderActionPacket(Threadmending.CHOOSE, 0, NIMBLE.toString()));
		HOST.run(""); // the server handles it on its own turn
		assertEquals(List.of(IRONHIDE), data().getTraits());
		// One shard more than the cost, so after a single paid choice exactly 1 remains.
		p.m_150109_().m_36054_(new ItemStack(ModItems.CORRUPTED_SOUL_SHARD.get(), Threadmending.chooseCost() + 1));
		// a trait outside the choosable pool is refused
		ModNetwork.sendToServer(new ThreadmenderActionPacket(Threadmending.CHOOSE, 0, "shadowslave:nope"));
		HOST.run("");
		assertEquals(List.of(IRONHIDE), data().getTraits());
		ModNetwork.sendToServer(new ThreadmenderActionPacket(Threadmending.CHOOSE, 0, NIMBLE.toString()));
		HOST.run("");
		assertEquals(List.of(NIMBLE), data().getTraits());
		// Only the accepted choice was charged: cost + 1 minus cost leaves 1. The refused attempts
		// took nothing.
		assertEquals(1, p.m_150109_().m_18947_(ModItems.CORRUPTED_SOUL_SHARD.get()));
		// Empties the inventory and drops the rank so later tests start with no shards and no
		// infection.
		p.m_150109_().m_6211_();
		HOST.run("/ss attributes clear Dev");
		HOST.run("/ss rank set Dev none");
	}

	/** Job 94: an infected soul near the Gate Warden's death inherits the Blood Weave; all seven save a lethal blow once. */
	@Test
	void weaveFromBossAndDeathSave() {
		ServerPlayer p = HOST.player();
		// uninfected: no weave
		kill("shadowslave:gate_warden");
		assertFalse(WeaveLineage.has(data(), WeaveLineage.Weave.BLOOD));
		HOST.run("/ss rank set Dev sleeper");
		kill("shadowslave:gate_warden");
		assertTrue(WeaveLineage.has(data(), WeaveLineage.Weave.BLOOD));
		try {
			// Granting all seven weaves gives the legacy that saves from a lethal blow.
			HOST.run("/weaves grant Dev all");
			assertTrue(WeaveLineage.hasLegacy(data()));
			HOST.run("tick 1");
			// 1000 damage is lethal at any health. Surviving it shows the save fired, and the wait
			// that follows shows it is spent.
			p.m_6469_(p.m_269291_().m_269264_(), 1000f);
			assertTrue(p.m_6084_());
			assertTrue(WeaveEvents.unbrokenWait(p) > 0);
		} finally {
			HOST.run("/weaves clear Dev");
			p.m_21153_(p.m_21233_());
			HOST.run("/ss rank set Dev none");
		}
		// Clearing removes every weave, the Blood Weave from the boss included.
		assertEquals(0, WeaveLineage.count(data()));
	}
}
