/*
 * Soul Forge crafting and armour set bonuses are checked against a booted Host. item builds a
 * stack from a registry id, and wear fills the four armour slots with a set's pieces, or clears
 * them when given null.
 */
package com.talnolix.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.registry.ModAttributes;
import com.talnolix.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import standin.Host;

class SoulForgeTest {
	private static final Host HOST = Host.boot();
	/**
	 * Read together with PIECE by index, so slot i takes piece i and the two orders must match.
	 */
	private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
	private static final String[] PIECE = {"helmet", "chestplate", "leggings", "boots"};

	private static ItemStack item(String id, int n) {
		Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
		return new ItemStack(item, n);
	}

	private static void wear(String set) {
		for (int i = 0; i < 4; i++) HOST.player().m_8061_(ARMOR[i], set == null ? ItemStack.f_41583_ : item("shadowslave:" + set + "_" + PIECE[i], 1));
	}

	/** Job 90: right-clicking a Soul Forge opens it; a grid recipe with shard fuel forges, paying inputs and fuel. */
	@Test
	void forgeCraftsWithFuel() {
		ServerPlayer p = HOST.player();
		BlockPos pos = p.m_20183_().m_7918_(2, 0, 2);
		BlockState state = ModBlocks.SOUL_FORGE.get().m_49966_();
		p.m_9236_().m_46597_(pos, state);
		// Using the placed block opens its menu, which the cast below relies on.
		HOST.run("useon " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
		SoulForgeMenu menu = (SoulForgeMenu) p.f_36096_;
		menu.forge().m_6836_(1, item("shadowslave:dormant_soul_crystal", 1));
		menu.forge().m_6836_(4, item("shadowslave:dormant_soul_crystal", 1));
		menu.forge().m_6836_(7, new ItemStack(Items.f_42398_, 2));
		menu.forge().m_6836_(9, item("shadowslave:dormant_soul_shard", 3));
		assertEquals("shadowslave:hunters_sword", ForgeRegistries.ITEMS.getKey(menu.m_38853_(SoulForgeMenu.RESULT).m_7993_().m_41720_()).toString());
		// Taking the result pays one of each input and one fuel shard: slot 1 goes 1 to 0, slot 7
		// 2 to 1, slot 9 3 to 2.
		menu.m_7648_(p, SoulForgeMenu.RESULT);
		assertTrue(p.m_150109_().m_36063_(item("shadowslave:hunters_sword", 1)));
		assertTrue(menu.forge().m_8020_(1).m_41619_());
		assertEquals(1, menu.forge().m_8020_(7).m_41613_());
		assertEquals(2, menu.forge().m_8020_(9).m_41613_());
		assertTrue(menu.m_38853_(SoulForgeMenu.RESULT).m_7993_().m_41619_());
		p.m_6915_();
		p.m_9236_().m_7471_(pos, false);
	}

	/** Job 91: a full Godslayer set gives 25 Unknown Resistance (5 a piece, +5 full); fewer pieces less. */
	@Test
	void godslayerSetGivesUnknownResistance() {
		ServerPlayer p = HOST.player();
		wear("godslayer");
		HOST.run("tick 20");
		// Value minus base leaves the set bonus: four pieces at 5 each plus 5 for the full set is
		// 25.
		assertEquals(25, p.m_21051_(ModAttributes.UNKNOWN_RESISTANCE.get()).m_22135_() - p.m_21051_(ModAttributes.UNKNOWN_RESISTANCE.get()).m_22115_(), 0.001);
		p.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
		HOST.run("tick 20");
		// With the boots off, three pieces give 3 times 5, 15, and the full-set 5 is lost.
		assertEquals(15, p.m_21051_(ModAttributes.UNKNOWN_RESISTANCE.get()).m_22135_() - p.m_21051_(ModAttributes.UNKNOWN_RESISTANCE.get()).m_22115_(), 0.001);
		wear(null);
	}

	/** Job 91 rules: a set counts only in full and of one set; corrupted pieces count, all corrupted is level 2. */
	@Test
	void setLevels() {
		ServerPlayer p = HOST.player();
		wear("hopeforged");
		// A plain full set is level 1 and an all-corrupted one level 2; one plain piece among
		// corrupted drops to 1, and another set's piece or an empty slot gives 0.
		assertEquals(1, FallenSet.HOPEFORGED.level(p));
		wear("corrupted_hopeforged");
		assertEquals(2, FallenSet.HOPEFORGED.level(p));
		p.m_8061_(EquipmentSlot.HEAD, item("shadowslave:hopeforged_helmet", 1));
		assertEquals(1, FallenSet.HOPEFORGED.level(p));
		p.m_8061_(EquipmentSlot.HEAD, item("shadowslave:shorebound_helmet", 1));
		assertEquals(0, FallenSet.HOPEFORGED.level(p));
		p.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
		assertEquals(0, FallenSet.HOPEFORGED.level(p));
		wear(null);
	}
}
