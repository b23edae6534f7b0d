package com.talnolix.rift.item;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolix.rift.RiftConfig;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 187-190: clan vaults, Rift gear, anvil reforging and charm Memory drops. */
class RiftGearTest {
	/**
	 * One shared server for all tests, so each test undoes the rank, items and fields it changes.
	 */
	private static final Host HOST = Host.boot();

	/** Job 187: a qualified player in a clan hall unseals its vault; below the vault rank it stays sealed. */
	@Test
	void clanVaultUnseal() {
		ServerPlayer p = HOST.player();
		HOST.run("tick 200");   // the spawn village and its clan halls stand
		// A spot inside one of the village's clan halls, which unsealing requires.
		p.m_6021_(-18.5, -56, -27.5);
		HOST.run("/ss rank set Dev sleeper");
		assertEquals(List.of("The vault does not recognise you. You need the clan's honours to open it."), HOST.run("/riftbound vault unseal"));
		// A refused unseal creates no vault, so the list is still empty.
		assertEquals(List.of("There are no clan vaults yet."), HOST.run("/riftbound vault"));
		HOST.run("/ss rank set Dev transcendent");
		assertEquals(List.of("The seal breaks. The vault begins to rise from the earth."), HOST.run("/riftbound vault unseal"));
		// Right after unsealing, the vault may still be building or already open, so either state
		// passes.
		assertTrue(HOST.run("/riftbound vault").get(0).matches(".*: (building|open) at .*"));
		assertTrue(HOST.run("/riftbound vault unseal").get(0).startsWith("This vault is already"));
		HOST.run("/ss reset Dev");
	}

	/** Job 188: an ability item casts and goes on cooldown; a held Seam Totem saves its bearer from death. */
	@Test
	void abilityItemAndSeamTotem() {
		ServerPlayer p = HOST.player();
		// The baseline the charm must raise; the check below asks for more than 5.
		p.m_21153_(5);
		HOST.run("use ssriftbound:phoenix_charm");
		assertTrue(p.m_21023_(MobEffects.f_19607_), "fire resistance");
		assertTrue(p.m_21223_() > 5);
		assertTrue(p.m_36335_().m_41519_(RiftItems.PHOENIX_CHARM.get()));
		p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(RiftItems.SEAM_TOTEM.get()));
		// 1000 is far beyond any health here, so only the held totem can keep Dev alive.
		p.m_6469_(p.m_269291_().m_269425_(), 1000);
		assertTrue(p.m_6084_(), "saved");
		assertTrue(p.m_21205_().m_41619_(), "totem spent");
		// Restores the player for later tests in this class.
		p.m_21219_();
		p.m_21153_(p.m_21233_());
	}

	/** Job 189: Riftsteel on a Rift blade in the anvil reforges it to tier 1; too few ingots or a lower material do nothing. */
	@Test
	void anvilReforge() {
		ServerPlayer p = HOST.player();
		BlockPos at = p.m_20183_().m_7918_(1, 0, 0);
		p.m_9236_().m_7731_(at, Blocks.f_50322_.m_49966_(), 3);
		HOST.run("useon " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_());
		// Slot 0 takes the item, slot 1 the material, and slot 2 (see result) shows the output.
		HOST.run("put 0 ssriftbound:riftsteel_blade");
		HOST.run("put 1 ssriftbound:cinder_ingot 3");
		// Cinder ingots reforge to tier 2, which needs 4; with 3 there is no result.
		assertTrue(result(p).m_41619_(), "tier 2 needs 4 ingots");
		HOST.run("take 1");
		HOST.run("put 1 ssriftbound:riftsteel_ingot 3");
		assertEquals(1, Reforge.tierOf(result(p)));
		// A known starting value, so taking the result can be seen to cost exactly 5.
		p.f_36078_ = 10;
		HOST.run("take 2");
		assertEquals(5, p.f_36078_);
		// Three ingots went in and one is left, so tier 1 used two.
		assertEquals(1, p.f_36096_.m_38853_(1).m_7993_().m_41613_(), "two ingots used");
		ItemStack reforged = p.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(RiftItems.RIFTSTEEL_BLADE.get())).findFirst().orElseThrow();
		// A copy of the reforged blade goes back in slot 0 to check it is not reforged to tier 1
		// again.
		p.f_36096_.m_38853_(0).m_5852_(reforged.m_41777_());
		HOST.run("put 1 ssriftbound:riftsteel_ingot 1");
		assertTrue(result(p).m_41619_(), "already tier 1");
		HOST.run("take 0");
		HOST.run("put 0 minecraft:iron_sword");
		assertTrue(result(p).m_41619_(), "only Rift gear");
		// Leaves the anvil and clears the inventory and the field set above, so later tests start
		// empty.
		p.m_6915_();
		p.m_150109_().m_6211_();
		p.f_36078_ = 0;
	}

	/** Job 189: two reforged armour pieces each add their tier in armour; taking one off keeps the other's. */
	@Test
	void reforgedArmourPiecesAddUp() {
		ServerPlayer p = HOST.player();
		ItemStack helmet = new ItemStack(RiftItems.RIFTSTEEL_HELMET.get()), chest = new ItemStack(RiftItems.RIFTSTEEL_CHESTPLATE.get());
		int plain = ((ArmorItem) helmet.m_41720_()).m_40404_() + ((ArmorItem) chest.m_41720_()).m_40404_();
		// Tier 2 on each piece; the expected bonus is 2 per piece, 4 in all.
		helmet.m_41784_().m_128405_(Reforge.TAG, 2);
		chest.m_41784_().m_128405_(Reforge.TAG, 2);
		int before = p.m_21230_();
		p.m_21008_(InteractionHand.MAIN_HAND, helmet);
		HOST.run("use");
		p.m_21008_(InteractionHand.MAIN_HAND, chest);
		HOST.run("use");
		// One tick so the equipment change reaches the value read below.
		HOST.run("tick 1");
		assertEquals(before + plain + 4, p.m_21230_());
		p.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
		HOST.run("tick 1");
		// Only the chest's base and its 2 remain; removing the helmet must not strip the chest's
		// bonus.
		assertEquals(before + ((ArmorItem) chest.m_41720_()).m_40404_() + 2, p.m_21230_());
		p.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
		HOST.run("tick 1");
	}

	private static ItemStack result(ServerPlayer p) {
		return p.f_36096_.m_38853_(2).m_7993_();
	}

	/** Job 190: a player's kill may drop a charm Memory; a mob tagged ssriftbound_no_charm never does. */
	@Test
	void charmMemoryDrops() {
		ServerPlayer p = HOST.player();
		// Saved here and restored at the end, since the config is shared by every test.
		double chance = RiftConfig.CHARM_DROP_PERCENT.get();
		// At 100 the untagged kill must drop a Memory, so any miss is a failure rather than
		// chance.
		RiftConfig.CHARM_DROP_PERCENT.set(100.0);
		int before = SoulDataHelper.get(p).orElseThrow().getMemories().size();
		Zombie tagged = EntityType.f_20501_.m_20615_(p.m_284548_());
		tagged.getPersistentData().m_128379_("ssriftbound_no_charm", true);
		tagged.m_6667_(p.m_269291_().m_269075_(p));
		// Even at 100 the tagged zombie adds no Memory.
		assertEquals(before, SoulDataHelper.get(p).orElseThrow().getMemories().size());
		Zombie plain = EntityType.f_20501_.m_20615_(p.m_284548_());
		plain.m_6667_(p.m_269291_().m_269075_(p));
		assertTrue(SoulDataHelper.get(p).orElseThrow().getMemories().stream().anyMatch(m -> m.id.m_135815_().startsWith("charm_")));
		RiftConfig.CHARM_DROP_PERCENT.set(chance);
	}
}
