package com.talnolix.aspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.client.ClientSoulState;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

class AbilityTest {
	/**
	 * One host is booted per class and shared by every test here, so each test leaves Dev as reset
	 * below expects.
	 */
	private static final Host HOST = Host.boot();

	static {
		// the Spell's choice opens 40 ticks after login and keeps the keys from the key mappings: answered first
		HOST.run("tick 40");
		HOST.run("click Leave it to chance");
		HOST.run("click Commoner");
	}

	static SoulData data() { return SoulDataHelper.get(HOST.player()).orElseThrow(); }

	/**
	 * Sets aspect, rank and full essence, then runs one tick so the test starts only after a tick
	 * has passed with the new state.
	 */
	static void bear(String aspect, String rank) {
		HOST.run("/ss aspect set Dev shadowslave:" + aspect);
		HOST.run("/ss rank set Dev " + rank);
		HOST.run("/ss essence fill Dev");
		HOST.run("tick 1");
	}

	@AfterEach
	void reset() {
		HOST.run("/ss aspect clear Dev");
		HOST.run("/ss rank set Dev none");
		HOST.player().m_21219_();
		Abilities.refill(HOST.player());
	}

	/** Job 97: the ability key casts slot 0: essence is spent, the cooldown starts, the HUD state is synced. */
	@Test
	void castSpendsEssenceAndStartsCooldown() {
		bear("iron_oath", "sleeper");
		float before = data().getEssence();
		HOST.run("key key.shadowslave.ability_1");
		assertTrue(Buffs.active(HOST.player(), "bulwark"));
		assertTrue(data().getEssence() < before);
		assertTrue(data().getCooldown(0) > 0);
		// The HUD copy must already match right after the key press, without any further tick.
		assertEquals(data().getCooldown(0), ClientSoulState.cooldowns[0]);
		// The client holds essence as a whole number, so the server value is cut down for the
		// check, e.g. 47.8 against 47.
		assertEquals((int) data().getEssence(), ClientSoulState.essence);
	}

	/** Job 97 rules: no aspect, rank gate, cooldown and essence refusals spend nothing. */
	@Test
	void refusals() {
		// Runs before bear, while reset has left Dev without an aspect.
		assertEquals(List.of("You have no Aspect."), HOST.run("key key.shadowslave.ability_1"));
		bear("iron_oath", "sleeper");
		// ability_2 is slot 1, gated at Awakened, so a Sleeper is refused.
		assertEquals(List.of("This ability wakes at Awakened rank."), HOST.run("key key.shadowslave.ability_2"));
		HOST.run("key key.shadowslave.ability_1");
		float left = data().getEssence();
		// A second press at once falls inside slot 0's cooldown; the next check shows the refusal
		// spent no essence.
		assertTrue(HOST.run("key key.shadowslave.ability_1").get(0).startsWith("Not ready yet"));
		assertEquals(left, data().getEssence());
		// The cooldown is cleared so that only the essence check can refuse, and a cooldown still
		// at 0 shows the refused cast started nothing.
		data().setCooldown(0, 0);
		data().setEssence(0);
		assertTrue(HOST.run("key key.shadowslave.ability_1").get(0).startsWith("Not enough essence"));
		assertEquals(0, data().getCooldown(0));
	}

	/** Job 98: Iron Oath's second ability, Retribution, taunts nearby hostiles onto the caster. */
	@Test
	void ironOathRetributionTaunts() {
		bear("iron_oath", "awakened");
		HOST.run("spawn minecraft:zombie");
		Mob zombie = null;
		for (Entity e : HOST.player().m_284548_().m_8583_())
			if (e instanceof Mob m && m.m_6084_() && m.m_20280_(HOST.player()) < 9) zombie = m;
		HOST.run("key key.shadowslave.ability_2");
		assertTrue(Buffs.active(HOST.player(), "retribution"));
		assertEquals(HOST.player(), zombie.m_5448_());
		zombie.m_146870_();
	}

	/** Job 98: Monster Zero's bite deals its tuned 2 damage a pulse, so a held zombie outlives three pulses. */
	@Test
	void monsterZeroBiteDealsTunedDamage() {
		bear("monster_zero", "ascended");
		// A fixed spot and facing give the bite the same aim on every run.
		HOST.run("tp 300.5 -60 300.5");
		HOST.run("turn -90 0");
		HOST.run("spawn minecraft:zombie");
		Mob zombie = null;
		for (Entity e : HOST.player().m_284548_().m_8583_())
			if (e instanceof Mob m && m.m_6084_() && m.m_20280_(HOST.player()) < 9) zombie = m;
		HOST.run("key key.shadowslave.ability_3");
		HOST.run("tick 30");
		assertTrue(zombie.m_6084_());
		// From 20, each pulse takes 2, so three pulses leave 14; the floor of 12 allows a fourth
		// within the 30 ticks.
		assertTrue(zombie.m_21223_() < 20f && zombie.m_21223_() >= 12f, "health " + zombie.m_21223_());
		zombie.m_146870_();
	}

	/** Job 98: Tidecaller's Undertow pool ends on time, also when its caster dies and respawns before then. */
	@Test
	void tidecallerUndertowEndsAfterRespawn() {
		bear("tidecaller", "awakened");
		HOST.run("tick 200");
		HOST.run("turn 0 90");
		// Taken before the death, so the zombie later lands where the pool was cast and not at the
		// respawn point.
		Vec3 pool = HOST.player().m_20182_();
		HOST.run("key key.shadowslave.ability_2");
		HOST.player().m_6074_();
		HOST.run("respawn");
		HOST.run("tick 120");
		Mob zombie = EntityType.f_20501_.m_20615_(HOST.player().m_284548_());
		zombie.m_7678_(pool.f_82479_, pool.f_82480_, pool.f_82481_, 0, 0);
		HOST.player().m_284548_().m_7967_(zombie);
		HOST.run("tick 20");
		// Full health after 20 ticks on the pool's spot shows the pool ended on time even though
		// its caster died.
		assertEquals(zombie.m_21233_(), zombie.m_21223_(), "the pool is gone");
		zombie.m_146870_();
	}

	/** Job 99: at Ascended, Shadow Walker's third key casts Umbral Domain. */
	@Test
	void ascendedThirdSlot() {
		bear("shadow_walker", "ascended");
		HOST.run("key key.shadowslave.ability_3");
		assertTrue(Buffs.active(HOST.player(), "umbral_domain"));
		// Slots count from 0, so index 2 is the third key.
		assertTrue(data().getCooldown(2) > 0);
	}

	/** Job 100: a Sacred Iron Oath's fifth cast adds the Aegis step: resistance II and 20 absorption. */
	@Test
	void sacredStepAegis() {
		bear("iron_oath", "sacred");
		List<String> out = HOST.run("key key.shadowslave.ability_5");
		assertTrue(out.contains("Iron Aegis"), out.toString());
		ServerPlayer p = HOST.player();
		// The expected 1 is level II, as levels count from 0.
		assertEquals(1, p.m_21124_(MobEffects.f_19606_).m_19564_());
		assertTrue(p.m_6103_() >= 20f);
	}

	/** Job 101: each tick counts cooldowns down; each second essence regenerates toward the max. */
	@Test
	void cooldownsTickAndEssenceRegens() {
		bear("iron_oath", "sleeper");
		HOST.run("key key.shadowslave.ability_1");
		int cd = data().getCooldown(0);
		data().setEssence(0);
		HOST.run("tick 40");
		// Cooldowns fall by one each tick: 40 ticks take cd to cd - 40.
		assertEquals(cd - 40, data().getCooldown(0));
		assertTrue(data().getEssence() > 0);
		// Regeneration never passes Abilities.maxEssence.
		assertTrue(data().getEssence() <= Abilities.maxEssence(data()));
	}
}
