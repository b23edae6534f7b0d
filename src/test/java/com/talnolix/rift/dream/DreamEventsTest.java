package com.talnolix.rift.dream;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.Regions;
import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.rift.RiftRegistry;
import com.talnolix.rift.dream.abyss.AbyssWorld;
import com.talnolix.rift.dream.blight.BlightWorld;
import com.talnolix.rift.dream.haven.HavenNpc;
import com.talnolix.rift.dream.haven.HavenRegion;
import com.talnolix.rift.dream.haven.Role;
import com.talnolix.rift.entity.AbyssKnight;
import com.talnolix.rift.entity.Blightmother;
import com.talnolix.rift.item.RiftItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.PrimaryLevelData;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 175-178: Haven folk, realm trials, the Blight Outbreak and the Abyssal Opening. */
class DreamEventsTest {
	private static final Host HOST = Host.boot();

	/**
	 * Every dream test ends here so the next one starts in the overworld; survival is restored
	 * after the creative move.
	 */
	private static void home() {
		ServerPlayer p = HOST.player();
		p.f_8941_.m_143473_(GameType.CREATIVE);
		p.m_8999_(HOST.server().m_129783_(), 0.5, -60, 0.5, 0, 0);   // the world spawn, on the ground
		p.f_8941_.m_143473_(GameType.SURVIVAL);
	}

	/** To the region's arrival, on its ground, as an op goes there. */
	private static void into(Region r) {
		// Only the path of the region id is passed; the namespace is dropped.
		HOST.run("/ss dream region " + r.id().m_135815_());
	}

	/** Job 175: a Haven keeper opens its coin shop on a click and tells a gate rumor on a sneak-click; /riftbound home works only in a Haven. */
	@Test
	void havenKeeperShopRumorAndHome() throws Exception {
		ServerPlayer p = HOST.player();
		HavenNpc npc = RiftRegistry.HAVEN_NPCS.get(Role.SMITH).get().m_20615_(p.m_284548_());
		npc.m_6034_(p.m_20185_() + 2, p.m_20186_(), p.m_20189_());
		p.m_284548_().m_7967_(npc);
		HOST.run("interact ssriftbound:haven_smith");
		assertFalse(npc.m_6616_().isEmpty(), "the smith has stock");
		assertNotSame(p.f_36095_, p.f_36096_, "the shop menu is open");
		p.m_6915_();
		HOST.run("sneak on");
		// The rumor may come on the sneak-click, on releasing sneak or a tick later, so output
		// from all three is gathered.
		var out = new java.util.ArrayList<>(HOST.run("interact ssriftbound:haven_smith"));
		out.addAll(HOST.run("sneak off"));
		out.addAll(HOST.run("tick 1"));
		assertTrue(out.stream().anyMatch(l -> l.startsWith("A rumor: ")), out.toString());
		npc.m_146870_();
		// The player is still in the overworld here, so home is refused.
		assertEquals(List.of("You can only set a home inside a Haven."), HOST.run("/riftbound home"));
		into(HavenRegion.ALL.get(0));
		assertEquals(List.of("Respawn point set here in the Haven."), HOST.run("/riftbound home"));
		// Setting the home leaves the player in the dream realm.
		assertEquals(DreamDimensions.DREAM_REALM, p.m_8963_());
		home();
	}

	/** Job 176: the Trial Horn in a realm starts three waves; clearing them pays shards, coins and Threads, once a day. */
	@Test
	void realmTrialWavesAndReward() {
		ServerPlayer p = HOST.player();
		into(Regions.byId(new ResourceLocation("ssriftbound", "ironfall_front")));
		// Emptied first so any reward found afterwards came from the trial.
		p.m_150109_().m_6211_();
		HOST.run("use ssriftbound:trial_horn");
		ServerLevel level = p.m_284548_();
		// Each wave is found by its trial tag among living mobs, must not be empty, is removed,
		// and 20 ticks let the next wave or the reward follow.
		for (int wave = 0; wave < 3; wave++) {
			List<Mob> wave1 = new java.util.ArrayList<>();
			for (Entity e : level.m_8583_()) if (e instanceof Mob m && m.m_19880_().contains("ssriftbound_trial") && m.m_6084_()) wave1.add(m);
			assertFalse(wave1.isEmpty(), "wave " + (wave + 1));
			wave1.forEach(Mob::m_146870_);
			HOST.run("tick 20");
		}
		assertTrue(p.m_150109_().m_18947_(RiftItems.UNWOVEN_THREAD.get()) > 0);
		assertTrue(p.m_150109_().m_18947_(Currency.COINS.item()) > 0);
		// The horn goes on cooldown once the reward is paid.
		assertTrue(p.m_36335_().m_41519_(RiftItems.TRIAL_HORN.get()), "one horn a day");
		home();
	}

	/** Job 176 rules: in the overworld the horn calls the night siege and goes on cooldown; in the Nether it is refused and stays ready. */
	@Test
	void hornSiegeInOverworldRefusedInNether() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss rank set Dev ascended");
		p.m_8999_(HOST.server().m_129880_(net.minecraft.world.level.Level.f_46429_), 0.5, 70, 0.5, 0, 0);
		// Cooldown is cleared first so a refusal shows as the horn staying ready.
		p.m_36335_().m_41524_(RiftItems.TRIAL_HORN.get(), 0);
		HOST.run("use ssriftbound:trial_horn");
		assertFalse(p.m_36335_().m_41519_(RiftItems.TRIAL_HORN.get()), "refused in the Nether");
		home();
		HOST.run("use ssriftbound:trial_horn");
		assertTrue(p.m_36335_().m_41519_(RiftItems.TRIAL_HORN.get()), "siege started");
		// Cleared again so later tests can use the horn.
		p.m_36335_().m_41524_(RiftItems.TRIAL_HORN.get(), 0);
		HOST.run("/ss reset Dev");
	}

	/** Job 177: after the first day an outbreak starts near a player; the Blightmother's death cures it and pays helpers. */
	@Test
	void blightOutbreakAndCure() {
		ServerPlayer p = HOST.player();
		home();
		ServerLevel ow = HOST.server().m_129783_();
		BlightWorld w = BlightWorld.get(HOST.server());
		long t0 = ow.m_46467_();
		((PrimaryLevelData) ow.m_6106_()).m_6253_(Math.max(t0, com.talnolix.rift.RiftConfig.BLIGHT_FIRST_DAY.get() * 24000L + 20));
		// The site search reads generated terrain the stand-in world lacks: the site is given here.
		w.located = true;
		w.sx = (int) p.m_20185_() + 10;
		w.sy = 64;
		w.sz = (int) p.m_20189_();
		HOST.run("tick 40");
		assertTrue(w.active, "outbreak started");
		Blightmother mother = RiftRegistry.BLIGHTMOTHER.get().m_20615_(ow);
		mother.m_6034_(p.m_20185_() + 2, p.m_20186_(), p.m_20189_());
		ow.m_7967_(mother);
		long coins = Wallet.balance(p, Currency.COINS);
		// The hit registers the player as a helper before the kill.
		p.m_5706_(mother);   // a helper
		mother.m_6074_();
		assertFalse(w.active);
		// Curing schedules the next outbreak later than now.
		assertTrue(w.nextOutbreak > ow.m_46467_());
		assertTrue(Wallet.balance(p, Currency.COINS) > coins, "helper paid");
	}

	/** Job 178: near the seeded site the Abyss Knight rises; felling it closes the opening for the cooldown. */
	@Test
	void abyssKnightRisesAndFalls() {
		ServerPlayer p = HOST.player();
		home();
		HOST.run("tick 60");   // picks the site, loads its chunks, builds it
		AbyssWorld w = AbyssWorld.get(HOST.server());
		assertTrue(w.built);
		// A rise time of 0 lets the knight rise at once instead of waiting.
		w.nextRise = 0;
		// Stands the player one block above the site's centre block.
		p.m_6021_(w.sx + 0.5, w.sy + 1, w.sz + 0.5);
		HOST.run("tick 20");
		assertTrue(w.active, "the knight rose");
		ServerLevel ow = HOST.server().m_129783_();
		Entity knight = ow.m_8791_(w.boss);
		assertInstanceOf(AbyssKnight.class, knight);
		((AbyssKnight) knight).m_6074_();
		assertFalse(w.active);
		assertEquals(1, w.felled);
		// The rest must reach more than 6000 ticks past now.
		assertTrue(w.nextRise > ow.m_46467_() + 6000, "victory rests for days");
		home();
	}
}
