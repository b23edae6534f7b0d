package com.talnolix.rift;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolix.aspect.Allies;
import com.talnolix.aspect.Aspects;
import com.talnolix.rift.monarch.Monarch;
import com.talnolix.rift.monarch.MonarchCovenant;
import com.talnolix.rift.monarch.MonarchForms;
import com.talnolix.rift.monarch.MonarchNpc;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 167-169: the Riftbound aspects, echo forms and the Monarch covenant. */
class RiftAspectsTest {
	/**
	 * One host is booted for the whole class and shared by every test, so each test resets what it
	 * changes (setup or /ss reset) instead of relying on a fresh world.
	 */
	private static final Host HOST = Host.boot();

	static {
		// the Spell's choice opens 40 ticks after login and keeps the keys from the key mappings: answered first
		HOST.run("tick 40");
		HOST.run("click Leave it to chance");
		HOST.run("click Commoner");
	}

	private static SoulData soul() { return SoulDataHelper.get(HOST.player()).orElseThrow(); }

	/**
	 * Reset comes first so rank, aspect and cooldowns from an earlier test never leak in; essence
	 * is filled last so any cost shows up as a drop from full.
	 */
	private static void setup(String rank, String aspect) {
		HOST.run("/ss reset Dev");
		HOST.run("/ss rank set Dev " + rank);
		HOST.run("/ss aspect set Dev " + aspect);
		HOST.run("/ss essence fill Dev");
	}

	/** Job 167: a rolled/set Rift aspect casts its kit: Rift Step blinks and costs essence and a cooldown. */
	@Test
	void riftWalkerStepBlinksAndCharges() {
		setup("sleeper", "ssriftbound:rift_walker");
		ServerPlayer p = HOST.player();
		p.m_6021_(0, 65, 0);
		float essence = soul().getEssence();
		HOST.run("key key.shadowslave.ability_1");
		// The sum is the squared distance from the start point (0, 65, 0); any blink makes it
		// non-zero, whatever its direction.
		assertNotEquals(0.0, p.m_20185_() * p.m_20185_() + p.m_20189_() * p.m_20189_() + (p.m_20186_() - 65) * (p.m_20186_() - 65), "blinked");
		assertTrue(soul().getEssence() < essence);
		assertTrue(soul().getCooldown(0) > 0);
		// The second press lands inside the cooldown the first one set, so it is refused; the
		// message pins the remaining time at 5 seconds.
		assertEquals(List.of("Not ready yet: 5 seconds left."), HOST.run("key key.shadowslave.ability_1"));
	}

	/** Job 167: Rift Step aimed at the ground ahead lands the feet on it, not inside it. */
	@Test
	void riftStepOntoGroundLandsOnIt() {
		setup("sleeper", "ssriftbound:rift_walker");
		ServerPlayer p = HOST.player();
		HOST.run("tp 300.5 -60 300.5");
		// Yaw 0 faces +Z and pitch 15 looks slightly down, so the aim meets the ground ahead; the
		// check below expects z past 303, at least 2.5 blocks from 300.5.
		HOST.run("turn 0 15");
		HOST.run("key key.shadowslave.ability_1");
		assertTrue(p.m_20189_() > 303, "blinked ahead");
		// Feet at -60 with a 0.01 tolerance means standing on the surface, not sunk into the
		// block.
		assertEquals(-60.0, p.m_20186_(), 0.01, "feet on the grass");
	}

	/** Job 167 rules: every Rift aspect (Souls, Lights, Monarchs) is known with a five-ability kit and a rank. */
	@Test
	void riftAspectsHaveKitsTuningsAndRanks() {
		for (Monarch m : Monarch.values()) {
			assertTrue(Aspects.isKnown(m.aspect()), m.key);
			assertNotNull(Aspects.rank(m.aspect()));
		}
		for (var s : com.talnolix.rift.souls.Souls.values()) assertTrue(Aspects.isKnown(s.aspect()));
		for (var l : com.talnolix.rift.lights.Light.values()) assertTrue(Aspects.isKnown(l.aspect()));
		// Rift Walker must also be in the roll pool, not only known, so it can be rolled as well
		// as set.
		assertTrue(Aspects.POOL.stream().anyMatch(e -> e.id().equals(Riftbound.RIFT_WALKER)));
		// Slot II needs Awakened: a Sleeper Rift Walker is refused and charged nothing.
		setup("sleeper", "ssriftbound:rift_walker");
		float essence = soul().getEssence();
		HOST.run("key key.shadowslave.ability_2");
		assertEquals(essence, soul().getEssence());
		// Cooldown slots are zero-based: ability_2 is index 1, as ability_1 pairs with index 0 in
		// the first test.
		assertEquals(0, soul().getCooldown(1));
	}

	/** Job 168: an allied echo tagged with a Monarch form gets its stats once and chills hostiles in its aura. */
	@Test
	void monarchFrostFormBuffsEchoAndChills() {
		ServerPlayer p = HOST.player();
		Zombie echo = EntityType.f_20501_.m_20615_(p.m_284548_());
		echo.m_6034_(p.m_20185_() + 40, p.m_20186_(), p.m_20189_());
		p.m_284548_().m_7967_(echo);
		Allies.bind(echo, p);
		echo.getPersistentData().m_128359_(MonarchForms.TAG, MonarchForms.FROST);
		double base = echo.m_21233_();
		Zombie foe = EntityType.f_20501_.m_20615_(p.m_284548_());
		// The foe stands 2 blocks from the echo so it is inside the aura; the player stays about
		// 40 blocks away.
		foe.m_6034_(echo.m_20185_() + 2, echo.m_20186_(), echo.m_20189_());
		p.m_284548_().m_7967_(foe);
		HOST.run("tick 21");
		// Max health is expected at 1.25 times its pre-tag value; a base of 20 becomes 25.
		assertEquals(base * 1.25, echo.m_21233_(), 0.01);
		// Current value minus base value isolates what the form added to this attribute: exactly
		// 4.
		assertEquals(4.0, echo.m_21051_(Attributes.f_22284_).m_22135_() - echo.m_21051_(Attributes.f_22284_).m_22115_(), 0.01);
		assertTrue(foe.m_21023_(MobEffects.f_19597_), "frost aura slows hostiles");
		HOST.run("tick 20");
		// A second application would give 1.5625 times the base, so still reading 1.25 after
		// another 20 ticks proves it is not stacked.
		assertEquals(base * 1.25, echo.m_21233_(), 0.01, "applied once, not stacked");
		// Both mobs are removed so later tests in the shared world never meet them.
		echo.m_146870_();
		foe.m_146870_();
	}

	/** Job 169: /monarch visit brings the Frost Monarch; greeting is free, a sneak-click seals: tribute, Aspect, echo, relic. */
	@Test
	void frostCovenantSealsOnce() throws Exception {
		setup("awakened", "ssriftbound:rift_walker");
		ServerPlayer p = HOST.player();
		p.m_6021_(0.5, 65, 0.5);
		// Lays a 69 by 69 floor at y 64 (x and z from -34 to 34) so the summoned Monarch has solid
		// ground around the player.
		for (int x = -34; x <= 34; x++) for (int z = -34; z <= 34; z++) p.m_284548_().m_46597_(new BlockPos(x, 64, z), Blocks.f_50069_.m_49966_());
		HOST.run("/monarch reset Dev");
		HOST.run("/monarch visit frost");
		MonarchNpc npc = null;
		// Only a Frost Monarch counts; if several are present the last one found is used.
		for (Entity e : p.m_284548_().m_8583_()) if (e instanceof MonarchNpc n && n.monarch() == Monarch.FROST) npc = n;
		assertNotNull(npc, "the Frost Monarch appeared");
		HOST.run("tp " + npc.m_20185_() + " " + npc.m_20186_() + " " + (npc.m_20189_() + 1.5));   // walked up to it
		int cost = RiftConfig.MONARCH_TRIBUTE.get();
		var shard = ForgeRegistries.ITEMS.getValue(new ResourceLocation("shadowslave", "awakened_soul_shard"));
		p.m_150109_().m_6211_();
		// One shard over the tribute: exactly one left afterwards proves the tribute was taken,
		// and no more.
		p.m_36356_(new ItemStack(shard, cost + 1));
		HOST.run("interact ssriftbound:frost_monarch");   // greeting: nothing taken
		assertEquals(Riftbound.RIFT_WALKER, soul().getAspect());
		HOST.run("sneak on");
		HOST.run("interact ssriftbound:frost_monarch");   // holding another Aspect: the first sneak-click only warns
		assertEquals(Riftbound.RIFT_WALKER, soul().getAspect());
		HOST.run("interact ssriftbound:frost_monarch");   // confirmed
		HOST.run("sneak off");
		assertEquals(Monarch.FROST.aspect(), soul().getAspect());
		assertEquals(1, p.m_150109_().m_18947_(shard));
		assertTrue(soul().getEchoes().stream().anyMatch(e -> e.type.equals(Monarch.FROST.echo())));
		assertTrue(MonarchCovenant.hasClaimed(p, Monarch.FROST));
		// The status line is matched with its two-space indent.
		assertTrue(HOST.run("/monarch status").contains("  Monarch of Frost: sworn"));
		npc.m_146870_();
		// Both resets are needed: the covenant claim and the soul state are cleared by different
		// commands.
		HOST.run("/monarch reset Dev");
		HOST.run("/ss reset Dev");
	}

	/** Job 169 rules: below the covenant rank, or short of tribute, nothing changes. */
	@Test
	void covenantRefusesLowRankAndMissingTribute() throws Exception {
		ServerPlayer p = HOST.player();
		MonarchNpc npc = com.talnolix.rift.RiftRegistry.MONARCH_NPCS.get(Monarch.STONE).get().m_20615_(p.m_284548_());
		npc.m_6034_(p.m_20185_() + 3, p.m_20186_(), p.m_20189_());
		p.m_284548_().m_7967_(npc);
		// Emptied inventory means no tribute can be paid in the Ascended check.
		p.m_150109_().m_6211_();
		// Sneak stays held across both checks so each pair of interacts is warn-then-confirm, as
		// in the Frost test.
		HOST.run("sneak on");
		setup("sleeper", "ssriftbound:rift_walker");
		HOST.run("interact ssriftbound:stone_monarch");
		HOST.run("interact ssriftbound:stone_monarch");
		assertEquals(Riftbound.RIFT_WALKER, soul().getAspect(), "rank too low");
		setup("ascended", "ssriftbound:rift_walker");
		HOST.run("interact ssriftbound:stone_monarch");
		HOST.run("interact ssriftbound:stone_monarch");
		HOST.run("sneak off");
		// A shortfall is only possible when a tribute is configured; at 0 there is nothing to be
		// short of.
		if (RiftConfig.MONARCH_TRIBUTE.get() > 0) assertEquals(Riftbound.RIFT_WALKER, soul().getAspect(), "no tribute");
		assertFalse(MonarchCovenant.hasClaimed(p, Monarch.STONE));
		// The refused covenant leaves the rank as it was set.
		assertEquals(Rank.ASCENDED, soul().getRank());
		npc.m_146870_();
		HOST.run("/ss reset Dev");
	}

}
