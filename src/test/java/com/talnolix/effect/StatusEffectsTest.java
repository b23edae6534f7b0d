/*
 * Checks the mod's status effects and enchantment against live mobs on the shared booted host. The
 * spawn helper puts the player at a fixed point, spawns by registry id and picks up the living
 * result. Frenzy and Bleeding are driven through real damage and ticks, while Nightmare Bane is
 * measured by posting hurt events straight to the Forge bus and reading the changed amount.
 */
package com.talnolix.effect;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolix.registry.ModEffects;
import com.talnolix.registry.ModEnchantments;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 26: status effects and enchantments. */
class StatusEffectsTest {
	private static final Host HOST = Host.boot();

	private static Mob spawn(String id) {
		ServerPlayer p = HOST.player();
		p.m_6021_(0.5, 65, 0.5);
		HOST.run("spawn " + id);
		// The first living mob within 6 blocks whose registry key equals the id is returned; if
		// none matches, get(0) throws.
		return p.m_284548_().m_6443_(Mob.class, p.m_20191_().m_82400_(6),
				m -> m.m_6084_() && id.equals(String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(m.m_6095_())))).get(0);
	}

	/** Job 26: each hit of a frenzied mob adds a Frenzy stack; the fifth bursts for 6 damage; Bleeding drains health. */
	@Test
	void frenzyBurstsAndBleedingDrains() {
		ServerPlayer p = HOST.player();
		Mob frenzied = spawn("minecraft:zombie");
		frenzied.m_20049_("shadowslave.frenzied");
		for (int i = 1; i <= 4; i++) {
			p.f_19802_ = 0;
			p.m_6469_(p.m_269291_().m_269333_(frenzied), 0.5f);
			assertEquals(i, Frenzy.stacks(p));
		}
		// Health is reset so the burst can be measured: 20 minus the 0.5 hit minus the 6 burst
		// leaves 13.5, checked with 0.01 slack after two ticks.
		p.m_21153_(20f);
		p.f_19802_ = 0;
		p.m_6469_(p.m_269291_().m_269333_(frenzied), 0.5f);
		// The fifth hit spends every stack, so the count falls back to zero.
		assertEquals(0, Frenzy.stacks(p));
		HOST.run("tick 2");
		assertTrue(p.m_21223_() <= 20f - 0.5f - 6f + 0.01f, () -> "health " + p.m_21223_());
		p.m_21153_(20f);
		frenzied.m_146870_();

		Mob bleeder = spawn("minecraft:zombie");
		float before = bleeder.m_21223_();
		// Level 0 Bleeding lasting 100 ticks; 60 ticks later the zombie's health must be below its
		// start.
		bleeder.m_7292_(new MobEffectInstance(ModEffects.BLEEDING.get(), 100, 0));
		HOST.run("tick 60");
		assertTrue(bleeder.m_21223_() < before);
		bleeder.m_146870_();
	}

	/** Job 26: Nightmare Bane adds 2.5 damage a level against mod creatures only. */
	@Test
	void nightmareBane() {
		ServerPlayer p = HOST.player();
		ItemStack sword = new ItemStack(Items.f_42383_);
		sword.m_41663_(ModEnchantments.NIGHTMARE_BANE.get(), 2);
		p.m_21008_(InteractionHand.MAIN_HAND, sword);
		// The hound is created but never added to the world, so only the event listeners act on
		// the posted hit.
		Mob hound = (Mob) ForgeRegistries.ENTITY_TYPES.getValue(new net.minecraft.resources.ResourceLocation("shadowslave", "starving_hound")).m_20615_(p.m_284548_());
		LivingHurtEvent hit = new LivingHurtEvent(hound, p.m_269291_().m_269075_(p), 4f);
		MinecraftForge.EVENT_BUS.post(hit);
		// Level 2 adds 2 × 2.5 = 5 to the base 4, giving 9.
		assertEquals(9f, hit.getAmount(), 0.01f);
		Mob zombie = spawn("minecraft:zombie");
		LivingHurtEvent plain = new LivingHurtEvent(zombie, p.m_269291_().m_269075_(p), 4f);
		MinecraftForge.EVENT_BUS.post(plain);
		// A vanilla zombie gets no bonus and stays at 4.
		assertEquals(4f, plain.getAmount(), 0.01f);
		zombie.m_146870_();
		// The sword is taken away so later tests start with an empty hand.
		p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
	}
}
