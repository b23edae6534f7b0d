package com.talnolix.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolix.kaiju.GCells;
import com.talnolix.registry.ModEntities;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 147 and 149: G-Mutants and the Atomic Sovereign; hounds and hunters. */
class MobsTest {
	private static final Host HOST = Host.boot();

	static {   // away from the spawn village, which keeps nightmare creatures out
		for (int x = -24; x <= 24; x++) for (int z = -24; z <= 24; z++)
			HOST.server().m_129783_().m_46597_(new BlockPos(3000 + x, 64, 3000 + z), Blocks.f_50069_.m_49966_());
		HOST.player().m_6021_(3000.5, 65, 3000.5);
	}

	private static ServerLevel level() { return HOST.player().m_284548_(); }

	private static <T extends Entity> List<T> near(Class<T> type) {
		// Living entities within 40 blocks of the player.
		return level().m_6443_(type, new AABB(HOST.player().m_20183_()).m_82400_(40), Entity::m_6084_);
	}

	private static <T extends Mob> T spawn(EntityType<T> type, double dx) {
		T mob = type.m_20615_(level());
		// dx along x, always 4 blocks along z, at y 65 on the floor.
		mob.m_7678_(HOST.player().m_20185_() + dx, 65, HOST.player().m_20189_() + 4, 0, 0);
		level().m_7967_(mob);
		return mob;
	}

	/** A Sovereign at the given stage, as the spawn egg gives one. */
	private static AtomicSovereign sovereign(int stage) {
		AtomicSovereign s = spawn(ModEntities.ATOMIC_SOVEREIGN.get(), 0);
		s.setSovereignStage(stage);
		// One tick lets the stage set above take effect.
		HOST.run("tick 1");
		return s;
	}

	private static void hit(LivingEntity e, float amount) {
		e.f_19802_ = 0;
		e.m_6469_(HOST.player().m_269291_().m_269075_(HOST.player()), amount);
	}

	@BeforeEach
	void shield() {   // the fights below must not kill the player
		// Renewed before each test, level 4 for 100000 ticks.
		HOST.player().m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100000, 4));
	}

	@AfterEach
	void clear() {
		// Removes every mob kind these tests spawn and every item drop, then refills health.
		for (Class<? extends Mob> c : List.of(GMutant.class, AtomicSovereign.class, HellHound.class, StarvingHound.class, ShadowStalker.class))
			near(c).forEach(Entity::m_146870_);
		near(ItemEntity.class).forEach(Entity::m_146870_);
		HOST.player().m_21153_(HOST.player().m_21233_());
	}

	/** Job 147: taken-over mobs turn into mutants that copy them; a crowd of five merges into the Atomic Sovereign, which evolves. */
	@Test
	void mutantsMergeIntoASovereignThatEvolves() {
		// Five zombies side by side at dx -2 to +2.
		for (int i = 0; i < 5; i++) GCells.mutate(level(), spawn(EntityType.f_20501_, i - 2));
		GMutant first = near(GMutant.class).get(0);
		assertEquals("minecraft:zombie", first.source());
		assertEquals(50.0, first.m_21233_(), 0.01, "2.5 times a zombie's health");
		// 141 ticks for the crowd of five to merge.
		List<String> out = HOST.run("tick 141");
		assertTrue(out.contains("The cells are merging into something larger..."), out.toString());
		assertTrue(out.stream().anyMatch(l -> l.startsWith("A giant has risen from the cells")), out.toString());
		assertTrue(near(GMutant.class).isEmpty());
		AtomicSovereign s = near(AtomicSovereign.class).get(0);
		assertEquals(1, s.sovereignStage());
		// Three absorbed mutants start the molt on the next tick.
		for (int i = 0; i < 3; i++) s.absorb(GCells.mutate(level(), spawn(EntityType.f_20501_, 6)));   // each feeds its clock a minute
		assertTrue(HOST.run("tick 1").contains("The Sovereign stops and begins to molt. Strike now!"));
		assertTrue(HOST.run("tick 100").contains("The Sovereign has evolved: Crawler!"));
		assertEquals(2, s.sovereignStage());
		// At stage 2 the Sovereign's max health is 300.
		assertEquals(300.0, s.m_21233_(), 0.01);
	}

	/** Job 147 rules: at Titan stage it adapts at 2/3 health to the kind that hurt it most; mutants cannot hurt it; a hard hit breaks a molt. */
	@Test
	void sovereignAdaptsAndIgnoresMutants() {
		AtomicSovereign s = sovereign(4);
		GMutant m = GCells.mutate(level(), spawn(EntityType.f_20501_, -6));
		// false means the hit did no damage at all.
		assertFalse(s.m_6469_(s.m_269291_().m_269333_(m), 50f), "kin cannot hurt it");
		float before = s.m_21223_();
		hit(s, 20f);
		float plain = before - s.m_21223_();
		// 60% of max health is under the 2/3 threshold, so the next tick adapts.
		s.m_21153_(s.m_21233_() * 0.6f);
		assertTrue(HOST.run("tick 1").contains("The Atomic Sovereign adapts to player attacks!"));
		before = s.m_21223_();
		hit(s, 20f);
		// The same 20 now takes away less than 60% of what it did before adapting.
		assertTrue(before - s.m_21223_() < plain * 0.6f, "adapted kind hurts half");
		s.m_146870_();

		AtomicSovereign larva = sovereign(1);
		larva.absorb(m);
		larva.absorb(GCells.mutate(level(), spawn(EntityType.f_20501_, -6)));
		larva.absorb(GCells.mutate(level(), spawn(EntityType.f_20501_, -6)));
		HOST.run("tick 1");
		hit(larva, 40f);   // 20% of its health while molting
		assertTrue(HOST.run("tick 1").contains("The molt is broken!"));
		HOST.run("tick 100");
		// A broken molt leaves stage 1, even after the 100 ticks that finished a molt before.
		assertEquals(1, larva.sovereignStage());
	}

	/** Job 149: a three-headed HellHound howls up two hounds as it loses health; the called hounds drop nothing. */
	@Test
	void hellhoundHowlsUpHoundsThatDropNothing() {
		ServerPlayer p = HOST.player();
		assertTrue(HOST.run("spawn shadowslave:hellhound_triple").get(0).startsWith("Spawned"));
		HellHound brute = near(HellHound.class).get(0);
		assertEquals(3, brute.heads());
		brute.m_6710_(p);
		// Half health is enough for the howl to call two hounds.
		brute.m_21153_(brute.m_21233_() * 0.5f);
		HOST.run("tick 1");
		List<HellHound> called = near(HellHound.class).stream().filter(h -> h.m_19880_().contains(HellHound.SUMMONED_TAG)).toList();
		assertEquals(2, called.size());
		assertEquals(p, called.get(0).m_5448_());
		int xp = p.f_36079_;
		hit(called.get(0), 100f);
		// Experience unchanged after killing a called hound.
		assertEquals(xp, p.f_36079_, "no experience from a called hound");
		assertTrue(near(ItemEntity.class).isEmpty());
		HellHound wild = spawn(ModEntities.HELLHOUND.get(), 3);
		hit(wild, 100f);
		assertTrue(p.f_36079_ > xp, "a wild hound gives experience");
	}

	/** Job 149 rules: a Starving Hound on the hunt rallies idle pack-mates; Gloam Hound bites slow and wither; a Shadow Stalker in light takes half again. */
	@Test
	void packRallyBitesAndLight() {
		ServerPlayer p = HOST.player();
		StarvingHound leader = spawn(ModEntities.STARVING_HOUND.get(), 2);
		StarvingHound mate = spawn(ModEntities.STARVING_HOUND.get(), -2);
		leader.m_6710_(p);
		HOST.run("tick 1");
		assertEquals(p, mate.m_5448_());

		GloamHound gloam = spawn(ModEntities.GLOAM_HOUND.get(), 1);
		p.m_21219_();
		p.f_19802_ = 0;
		assertTrue(gloam.m_7327_(p));
		assertTrue(p.m_21023_(MobEffects.f_19597_) && p.m_21023_(MobEffects.f_19615_));
		gloam.m_146870_();
		p.m_21219_();

		ShadowStalker stalker = spawn(ModEntities.SHADOW_STALKER.get(), 1);
		float before = stalker.m_21223_();
		hit(stalker, 4f);
		float taken = before - stalker.m_21223_();
		// Exposed: 4 × 1.5 = 6, otherwise 4; 0.6 slack.
		assertEquals(stalker.isExposed() ? 6f : 4f, taken, 0.6f);
	}
}
