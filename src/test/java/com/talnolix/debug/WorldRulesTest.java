package com.talnolix.debug;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolix.dream.DreamDimensions;
import com.talnolix.rift.item.RiftItems;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 21: world-rule fixes (harvest checks, own world borders). */
class WorldRulesTest {
	private static final Host HOST = Host.boot();

	/**
	 * Posts a harvest check for the held tool against one fixed block state, starting as refused,
	 * and empties the hand before returning the verdict.
	 */
	private static boolean harvest(ItemStack tool) {
		ServerPlayer p = HOST.player();
		p.m_21008_(InteractionHand.MAIN_HAND, tool);
		PlayerEvent.HarvestCheck check = new PlayerEvent.HarvestCheck(p, Blocks.f_50069_.m_49966_(), false);
		MinecraftForge.EVENT_BUS.post(check);
		p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		return check.canHarvest();
	}

	/** Job 21: a harvest check another mod refused is re-allowed for a pickaxe on stone, not for a stick. */
	@Test
	void harvestReallowedOnlyWhenVanillaWould() {
		assertTrue(harvest(new ItemStack(RiftItems.RIFTSTEEL_PICKAXE.get())));
		// The stick stays refused; the re-allow applies only where the plain harvest rules would
		// succeed.
		assertFalse(harvest(new ItemStack(Items.f_42398_)));
	}

	/** Job 21: the Dream Realm's border, following the overworld's shrunk one, is reset by the next server tick; the overworld's is left alone. */
	@Test
	void dreamRealmKeepsItsOwnBorder() {
		ServerLevel dream = HOST.server().m_129880_(DreamDimensions.DREAM_REALM);
		// Only the overworld border is shrunk, to 200.
		HOST.server().m_129783_().m_6857_().m_61917_(200);
		// 40 ticks give the server tick handler time to reset the Dream Realm's border.
		HOST.run("tick 40");
		// The Dream Realm is back at its own size, not the overworld's 200.
		assertEquals(5.9999968E7D, dream.m_6857_().m_61959_());
		assertEquals(200, HOST.server().m_129783_().m_6857_().m_61959_());
		// Restores the overworld border to the same size so later tests do not start shrunk.
		HOST.server().m_129783_().m_6857_().m_61917_(5.9999968E7D);
	}
}
