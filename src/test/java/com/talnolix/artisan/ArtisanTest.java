package com.talnolix.artisan;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolix.item.ProvisionItem;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.network.InscribePacket;
import com.talnolix.network.ModNetwork;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 5 and 6: the Memory Artisan's inscriptions and provisions. */
class ArtisanTest {
	private static final Host HOST = Host.boot();

	static {
		HOST.run("tick 40");
		answerSpell();
	}

	/** The Spell's choice (40 ticks after login or /ss reset) answered, as a player does first: keys go to an open screen. */
	private static void answerSpell() {
		HOST.run("click Leave it to chance");
		HOST.run("click Commoner");
	}

	private static ServerPlayer artisan(String rank) {
		HOST.run("/ss reset Dev");
		HOST.run("/ss rank set Dev " + rank);
		HOST.run("/ss aspect set Dev shadowslave:memory_artisan");
		HOST.run("/ss essence fill Dev");
		ServerPlayer p = HOST.player();
		p.m_6749_(30);
		return p;
	}

	private static void hold(ItemStack s) {
		HOST.player().m_21008_(InteractionHand.MAIN_HAND, s);
	}

	/** Job 5: the bench opens from ability 2, Venom is burnt into the held sword and poisons on hit. */
	@Test
	void benchInscribesAndProcs() {
		ServerPlayer p = artisan("awakened");
		hold(new ItemStack(Items.f_42383_));
		answerSpell();
		HOST.run("key key.shadowslave.ability_2");
		assertTrue(HOST.run("screen").contains("Venom I"));
		HOST.run("click Venom I");
		HOST.run("click Inscribe");
		List<Inscription> on = Inscription.read(p.m_21205_());
		assertEquals(1, on.size());
		assertEquals(Inscription.Effect.POISON, on.get(0).effect());
		HOST.run("tp 300 -60 300"); // away from the spawn's guards, who hunt the zombie too
		HOST.run("spawn minecraft:zombie");
		HOST.run("attack");
		LivingEntity hit = p.m_284548_().m_6443_(Zombie.class, p.m_20191_().m_82400_(8), z -> true).get(0);
		assertNotNull(hit.m_21124_(MobEffects.f_19614_));
		hit.m_146870_();
	}

	/** Refusals: cooldown after a write, a full item, custom under Ascended, a level past the rank cap, not an Artisan. */
	@Test
	void inscribeRefusals() {
		ServerPlayer p = artisan("awakened");
		hold(new ItemStack(Items.f_42383_));
		Inscription strong = new Inscription("Big", Inscription.Trigger.ON_HIT, Inscription.Effect.POISON, 3, "");
		assertEquals(Inscriptions.Result.TOO_STRONG, Inscriptions.inscribe(p, strong, false));
		assertEquals(Inscriptions.Result.LOCKED, Inscriptions.inscribe(p, Inscriptions.PATTERNS.get(3), true));
		assertEquals(Inscriptions.Result.OK, Inscriptions.inscribe(p, Inscriptions.PATTERNS.get(3), false));
		SoulDataHelper.modify(p, d -> d.setCooldown(1, 0));
		assertEquals(Inscriptions.Result.FULL, Inscriptions.inscribe(p, Inscriptions.PATTERNS.get(1), false));
		assertTrue(Inscriptions.erase(p, 0));
		SoulDataHelper.modify(p, d -> d.setCooldown(1, 5));
		assertEquals(Inscriptions.Result.COOLDOWN, Inscriptions.inscribe(p, Inscriptions.PATTERNS.get(1), false));
		HOST.run("/ss aspect clear Dev");
		ModNetwork.sendToServer(InscribePacket.pattern(0));
		HOST.run(""); // the server handles it on its own turn
		assertTrue(Inscription.read(p.m_21205_()).isEmpty());
		assertEquals(Inscriptions.Result.NOT_ARTISAN, Inscriptions.inscribe(p, Inscriptions.PATTERNS.get(0), false));
	}

	/** Job 6: ability 1 binds held bread as a provision; eating it feeds and starts its recharge. */
	@Test
	void provisionBindsAndRecharges() {
		ServerPlayer p = artisan("sleeper");
		hold(new ItemStack(Items.f_42406_, 2));
		assertTrue(HOST.run("key key.shadowslave.ability_1").contains("You bind Bread as a provision."));
		assertEquals(1, p.m_21205_().m_41613_());
		MemoryEntry entry = SoulDataHelper.get(p).get().getMemories().stream().filter(m -> m.provision).findFirst().orElseThrow();
		ItemStack shell = Provisions.createStack(entry, p.m_20148_(), entry.nonce);
		p.m_36324_().m_38705_(5);
		hold(shell);
		HOST.run("use");
		HOST.run("tick 40");
		assertTrue(p.m_36324_().m_38702_() > 5);
		assertTrue(ProvisionItem.recharging(p.m_21205_(), p.m_9236_()));
		assertTrue(entry.rechargeUntil > p.m_9236_().m_46467_());
	}

	/** Empowering: sneak-use raises bread to the rank's tier once; stone cannot be bound. */
	@Test
	void empowerAndUnfit() {
		ServerPlayer p = artisan("ascended");
		hold(new ItemStack(Items.f_42406_));
		HOST.run("sneak on");
		HOST.run("key key.shadowslave.ability_1");
		assertEquals(2, Provisions.empoweredTier(p.m_21205_()));
		assertFalse(Provisions.empower(p.m_21205_(), 2));
		HOST.run("sneak off");
		hold(new ItemStack(Items.f_42416_));
		SoulDataHelper.modify(p, d -> d.setCooldown(0, 0));
		assertTrue(HOST.run("key key.shadowslave.ability_1").contains("This cannot be bound."));
	}
}
