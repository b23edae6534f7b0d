package com.talnolix.aspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

class AspectCombatTest {
	private static final Host HOST = Host.boot();

	static {
		// the Spell's choice opens 40 ticks after login and keeps the keys from the key mappings: answered first
		HOST.run("tick 40");
		HOST.run("click Leave it to chance");
		HOST.run("click Commoner");
	}

	private static SoulData data() { return SoulDataHelper.get(HOST.player()).orElseThrow(); }

	private static void bear(String aspect, String rank) {
		HOST.run("/ss aspect set Dev shadowslave:" + aspect);
		HOST.run("/ss rank set Dev " + rank);
		HOST.run("/ss essence fill Dev");
		HOST.run("tick 1");
	}

	/** Spawns one mob of that type beside the player and returns it. */
	private static Mob spawn(String id) {
		HOST.run("spawn " + id);
		Mob last = null;
		for (Entity e : HOST.player().m_284548_().m_8583_())
			if (e instanceof Mob m && m.m_6084_() && m.m_20280_(HOST.player()) < 9) last = m;
		return last;
	}

	@AfterEach
	void reset() {
		ServerPlayer p = HOST.player();
		// A form left active would carry into the next test, so it is ended first.
		if (Transformations.active(p)) Transformations.end(p, false);
		HOST.run("/ss aspect clear Dev");
		HOST.run("/ss rank set Dev none");
		// Every mob in the level goes, summoned allies included.
		for (Entity e : p.m_284548_().m_8583_()) if (e instanceof Mob m) m.m_146870_();
		p.m_21219_();
		p.m_21153_(p.m_21233_());
		// Each test starts from 0.5, 65, 0.5.
		p.m_8999_(HOST.server().m_129783_(), 0.5, 65, 0.5, 0f, 0f);
	}

	/** Job 102: while Iron Oath's Bulwark is up, a hit taken is cut by 40%; its flaw stops sprinting. */
	@Test
	void ironOathPassiveAndFlaw() {
		ServerPlayer p = HOST.player();
		bear("iron_oath", "sleeper");
		Mob zombie = spawn("minecraft:zombie");
		float hp = p.m_21223_();
		p.m_6469_(p.m_269291_().m_269333_(zombie), 10f);
		float plain = hp - p.m_21223_();
		// Zeroed so the second hit is taken in the same way as the first; the 40% comparison needs
		// both measured alike.
		p.f_19802_ = 0;
		HOST.run("key key.shadowslave.ability_1");
		hp = p.m_21223_();
		p.m_6469_(p.m_269291_().m_269333_(zombie), 10f);
		// Bulwark leaves 60% of the plain loss, e.g. 10 lost without it becomes 6, within 0.1.
		assertEquals(plain * 0.6f, hp - p.m_21223_(), 0.1);
		HOST.run("sprint on");
		HOST.run("tick 1");
		// Sprint is asked for and one tick runs; the flaw must have turned it off by then.
		assertFalse(p.m_20142_());
	}

	/** Job 103: Anubis cheats one lethal blow (low health, regeneration); on cooldown, or out of the world, death stands. */
	@Test
	void lethalBlowSaves() {
		ServerPlayer p = HOST.player();
		bear("anubis", "sleeper");
		LivingDeathEvent first = new LivingDeathEvent(p, p.m_269291_().m_269264_());
		MinecraftForge.EVENT_BUS.post(first);
		assertTrue(first.isCanceled());
		// The save leaves Dev at 8 health.
		assertEquals(8f, p.m_21223_(), 0.01);
		// This second lethal blow comes right after the first, while the save is on cooldown.
		LivingDeathEvent second = new LivingDeathEvent(p, p.m_269291_().m_269264_());
		MinecraftForge.EVENT_BUS.post(second);
		assertFalse(second.isCanceled());
		LivingDeathEvent void_ = new LivingDeathEvent(p, p.m_269291_().m_269341_());
		MinecraftForge.EVENT_BUS.post(void_);
		assertFalse(void_.isCanceled());
		// The Relentless: only from Transcendent (slot 4's rank), and it starts that slot's cooldown
		bear("the_relentless", "ascended");
		LivingDeathEvent low = new LivingDeathEvent(p, p.m_269291_().m_269264_());
		MinecraftForge.EVENT_BUS.post(low);
		assertFalse(low.isCanceled());
		bear("the_relentless", "transcendent");
		LivingDeathEvent up = new LivingDeathEvent(p, p.m_269291_().m_269264_());
		MinecraftForge.EVENT_BUS.post(up);
		assertTrue(up.isCanceled());
		// Index 3 is slot 4, whose cooldown the save starts.
		assertTrue(data().getCooldown(3) > 0);
	}

	/** Job 104: a summoned ally refuses its owner as target, its blows on him are cancelled, and it vanishes when its time ends. */
	@Test
	void summonedAllySparesOwnerAndExpires() {
		ServerPlayer p = HOST.player();
		Mob zombie = spawn("minecraft:zombie");
		// The ally's time is 40 ticks; the 60 ticks run later pass it.
		Allies.summon(zombie, p, 40);
		// Targeting the owner is tried directly, and the ally must refuse it.
		zombie.m_6710_(p);
		assertNull(zombie.m_5448_());
		float hp = p.m_21223_();
		p.m_6469_(p.m_269291_().m_269333_(zombie), 5f);
		assertEquals(hp, p.m_21223_());
		HOST.run("tick 60");
		// Dead or removed, either counts as vanished.
		assertFalse(zombie.m_6084_() && !zombie.m_213877_());
	}

	/** Job 105: a mob the Shadow King slays leaves a shadow, and his first ability extracts it (an echo, or a try spent). */
	@Test
	void shadowKingExtracts() {
		ServerPlayer p = HOST.player();
		bear("shadow_king", "supreme");
		// With no kill yet there is no shadow, so the first press is refused.
		assertEquals(List.of("There is no shadow here to draw out."), HOST.run("key key.shadowslave.ability_1"));
		int echoes = data().getEchoes().size();
		// a kill may also capture a plain echo by chance, so the extracted shadow is looked for by its form
		java.util.function.BooleanSupplier extracted = () -> data().getEchoes().stream().skip(echoes).anyMatch(e -> Aspects.SHADOW_KING.equals(e.form));
		// An extraction may only spend a try, so up to 10 kills are made, stopping once a Shadow
		// King echo appears.
		for (int i = 0; i < 10 && !extracted.getAsBoolean(); i++) {
			Mob zombie = spawn("minecraft:zombie");
			// A 1000-damage hit from Dev makes the kill Dev's, so a shadow is left.
			zombie.m_6469_(p.m_269291_().m_269075_(p), 1000f);
			// Cooldown and essence are reset so that a missing shadow is the only possible
			// refusal, which the assert rules out.
			data().setCooldown(0, 0);
			HOST.run("/ss essence fill Dev");
			List<String> out = HOST.run("key key.shadowslave.ability_1");
			assertFalse(out.contains("There is no shadow here to draw out."), out.toString());
		}
		assertTrue(extracted.getAsBoolean());
		while (data().getEchoes().size() > echoes) data().getEchoes().remove(echoes);
	}

	/** Job 106: the transform key at Transcendent pays the start cost and enters the form; pressed again, it ends and rests. */
	@Test
	void transformationTogglesAndRests() {
		ServerPlayer p = HOST.player();
		bear("iron_oath", "ascended");
		// Below Transcendent the key is refused with a message naming that rank.
		assertTrue(HOST.run("key key.shadowslave.transform").get(0).contains("Transcendent"));
		assertFalse(Transformations.active(p));
		bear("iron_oath", "transcendent");
		float full = data().getEssence();
		HOST.run("key key.shadowslave.transform");
		assertTrue(Transformations.active(p));
		assertTrue(data().getEssence() < full);
		HOST.run("tick 40");
		HOST.run("key key.shadowslave.transform");
		assertFalse(Transformations.active(p));
		// Pressed right after ending, the rest keeps the form from starting again.
		HOST.run("key key.shadowslave.transform");
		assertFalse(Transformations.active(p));
	}
}
