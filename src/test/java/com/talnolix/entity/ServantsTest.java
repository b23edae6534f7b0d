/*
 * Summons and service NPCs are driven through one booted Host that runs commands as the player
 * Dev, on a stone floor laid far from spawn at 3000, 64, 3000. near lists matching entities within
 * 32 blocks of the player. spawn puts a mob two blocks along x at y 65. bear grants an aspect, a
 * rank and full essence before an ability key is pressed. reset runs after each test and clears
 * sneaking, menus, riding, aspect, rank and every servant, NPC and zombie nearby, so each test's
 * get(0) finds only what it made.
 */
package com.talnolix.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolix.economy.WalletMerchantMenu;
import com.talnolix.item.MemoryWritItem;
import com.talnolix.registry.ModEntities;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 150 and 151: the Shadow Companion and Azure Eikon summons; the service NPCs. */
class ServantsTest {
	private static final Host HOST = Host.boot();

	static {   // away from the spawn village
		// Covers x and z from 2984 to 3016 at y 64, so the player and mobs placed at y 65 stand on
		// it.
		for (int x = -16; x <= 16; x++) for (int z = -16; z <= 16; z++)
			HOST.server().m_129783_().m_46597_(new BlockPos(3000 + x, 64, 3000 + z), Blocks.f_50069_.m_49966_());
		HOST.player().m_6021_(3000.5, 65, 3000.5);
	}

	private static ServerLevel level() { return HOST.player().m_284548_(); }

	private static <T extends Entity> List<T> near(Class<T> type) {
		// The box is the player's block grown by 32 each way; tests read get(0), so leftovers from
		// an earlier test could be returned first.
		return level().m_6443_(type, new AABB(HOST.player().m_20183_()).m_82400_(32), Entity::m_6084_);
	}

	private static <T extends Mob> T spawn(EntityType<T> type) {
		T mob = type.m_20615_(level());
		// Two blocks along x from the player, facing yaw 0 and pitch 0, just above the floor.
		mob.m_7678_(HOST.player().m_20185_() + 2, 65, HOST.player().m_20189_(), 0, 0);
		level().m_7967_(mob);
		return mob;
	}

	private static void bear(String aspect, String rank) {
		HOST.run("/ss aspect set Dev shadowslave:" + aspect);
		HOST.run("/ss rank set Dev " + rank);
		HOST.run("/ss essence fill Dev");
		// One tick passes so the new aspect, rank and essence are in place before a key is
		// pressed.
		HOST.run("tick 1");
	}

	@AfterEach
	void reset() {
		HOST.run("sneak off");
		HOST.player().m_6915_();
		if (HOST.player().m_20202_() != null) HOST.player().m_8127_();
		HOST.run("/ss aspect clear Dev");
		HOST.run("/ss rank set Dev none");
		// Discarding every servant and NPC type nearby keeps the next test's get(0) from finding
		// an older one.
		for (Class<? extends Mob> c : List.of(ShadowCompanion.class, AzureEikon.class, MemoryVendor.class, Threadmender.class, Guard.class, Quartermaster.class))
			near(c).forEach(Entity::m_146870_);
		near(net.minecraft.world.entity.monster.Zombie.class).forEach(Entity::m_146870_);
		HOST.player().m_21219_();
	}

	/** Job 150: Shadow Walker's second ability summons a Shadow Companion that takes on whatever hurt its owner; casting again dismisses it. */
	@Test
	void shadowCompanionFightsForItsOwner() {
		ServerPlayer p = HOST.player();
		bear("shadow_walker", "awakened");
		HOST.run("key key.shadowslave.ability_2");
		ShadowCompanion shadow = near(ShadowCompanion.class).get(0);
		assertEquals(p, shadow.owner());
		Mob zombie = spawn(EntityType.f_20501_);
		// Marks the zombie as what hurt the owner, which is what the companion takes on.
		p.m_6703_(zombie);
		HOST.run("tick 20");
		assertEquals(zombie, shadow.m_5448_());
		// A 5 point hit sourced from the owner returns false.
		assertFalse(shadow.m_6469_(p.m_269291_().m_269075_(p), 5f), "its owner cannot hurt it");
		p.m_6703_(null);
		// Zeroing the cooldown on ability index 1 lets the second press recast and dismiss the
		// companion.
		SoulDataHelper.get(p).orElseThrow().setCooldown(1, 0);
		HOST.run("key key.shadowslave.ability_2");
		assertTrue(near(ShadowCompanion.class).isEmpty());
	}

	/** Job 150: an Azure Dragoon's transformation primes the Azure Eikon, mounts the dragoon and flies where they look. */
	@Test
	void azureEikonMountsAndFliesByLook() {
		ServerPlayer p = HOST.player();
		bear("azure_dragoon", "transcendent");
		HOST.run("key key.shadowslave.transform");
		HOST.run("tick 2");
		AzureEikon eikon = near(AzureEikon.class).get(0);
		assertEquals(eikon, p.m_20202_());
		assertEquals(p.m_20148_(), eikon.owner());
		assertFalse(eikon.m_6469_(p.m_269291_().m_269075_(p), 5f), "its rider cannot hurt it");
		double y = eikon.m_20186_(), z = eikon.m_20189_();
		// Yaw 0 faces positive z and pitch -30 looks upward, so flying along the look raises both
		// z and y.
		p.m_146922_(0);
		p.m_146926_(-30);
		// Forward input is held for five ticks, then released so it does not carry into later
		// tests.
		p.f_20902_ = 1;
		HOST.run("tick 5");
		p.f_20902_ = 0;
		assertTrue(eikon.m_20189_() > z && eikon.m_20186_() > y, "flies forward and up, along the look");
		HOST.run("key key.shadowslave.transform");
		HOST.run("tick 2");
		assertNull(p.m_20202_());
		assertTrue(near(AzureEikon.class).isEmpty());
	}

	/** Job 151: right-clicks on the service NPCs: the Memory Vendor's writ shop, the Threadmender and a King's Guard. */
	@Test
	void serviceNpcsAnswerARightClick() {
		ServerPlayer p = HOST.player();
		MemoryVendor vendor = spawn(ModEntities.MEMORY_VENDOR.get());
		HOST.run("interact shadowslave:memory_vendor");
		assertInstanceOf(WalletMerchantMenu.class, p.f_36096_);
		assertFalse(vendor.m_6616_().isEmpty());
		ItemStack writ = vendor.m_6616_().get(0).m_45368_();
		assertNotNull(MemoryWritItem.memoryOf(writ), writ.toString());
		p.m_6915_();
		vendor.m_7189_(null);

		// Sneaking turns the click into a sale, and with nothing held the vendor asks for a
		// Memory.
		HOST.run("sneak on");
		assertTrue(HOST.run("interact shadowslave:memory_vendor").contains("Hold the Memory you want to sell."));
		HOST.run("sneak off");

		spawn(ModEntities.THREADMENDER.get());
		List<String> out = HOST.run("interact shadowslave:threadmender");
		// The first line is the Host's own interaction result; the NPC's reply is the second.
		assertTrue(out.get(0).endsWith(": CONSUME"), out.toString());
		assertEquals("The Threadmender finds nothing in your soul to mend.", out.get(1));

		spawn(ModEntities.AWAKENED_GUARD.get());
		out = HOST.run("interact shadowslave:awakened_guard");
		assertTrue(out.get(0).endsWith(": CONSUME"), out.toString());
		assertTrue(out.get(1).endsWith("\"Move along, citizen. The night is no place for the untouched.\""), out.toString());
	}

	/** Job 151 rules: a Quartermaster trades only once bound to a clan; a Guard with a target does not talk; the Threadmender takes no harm. */
	@Test
	void quartermasterNeedsAClanAndGuardsBusyFighting() {
		ServerPlayer p = HOST.player();
		Quartermaster loose = spawn(ModEntities.QUARTERMASTER.get());
		HOST.run("interact shadowslave:quartermaster");
		assertFalse(p.f_36096_ instanceof WalletMerchantMenu, "no clan, no shop");
		loose.setClan(new ResourceLocation("shadowslave", "valor"));
		HOST.run("interact shadowslave:quartermaster");
		assertInstanceOf(WalletMerchantMenu.class, p.f_36096_);
		assertFalse(loose.m_6616_().isEmpty());

		Guard guard = spawn(ModEntities.AWAKENED_GUARD.get());
		// A guard with a target answers PASS and says nothing.
		guard.m_6710_(spawn(EntityType.f_20501_));
		String out = HOST.run("interact shadowslave:awakened_guard").get(0);
		assertTrue(out.startsWith("Interacted with ") && out.endsWith(": PASS"), out);

		Threadmender mender = spawn(ModEntities.THREADMENDER.get());
		assertFalse(mender.m_6469_(p.m_269291_().m_269075_(p), 10f));
	}
}
