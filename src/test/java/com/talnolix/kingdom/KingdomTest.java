/*
 * Tests the Kingdom of Hope: admin commands wake the shrine and send Dev in, /kingdom shows a
 * three-day clock, the shrine refuses while asleep, the Colossus rises when approached and grants
 * its relic on death, the bell waits for all three guardians, and Hopeforged armour raises damage
 * against Kingdom creatures. State is held in the server's KingdomOfHope.Data and on the shared
 * player, so tests restore what they change, such as the awake flag, worn armour and the player's
 * return home.
 */
package com.talnolix.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import standin.Host;

class KingdomTest {
	private static final Host HOST = Host.boot();

	/** Job 88: an admin wakes the shrine and sends Dev in; /kingdom shows the clock; /kingdom leave ends the visit. */
	@Test
	void visitStartsAndEnds() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss kingdom wake");
		assertTrue(KingdomOfHope.awake(HOST.server()));
		HOST.run("/ss kingdom go");
		assertTrue(KingdomOfHope.in(p));
		// Three days at 24000 ticks a day, which /kingdom renders as 3 days and 0 hours.
		assertEquals(3 * 24000L, KingdomOfHope.left(p));
		assertEquals(List.of("You are in the Kingdom of Hope: 3 days and 0 hours left."), HOST.run("/kingdom"));
		HOST.run("/kingdom leave");
		assertFalse(KingdomOfHope.in(p));
		assertEquals(0, KingdomOfHope.left(p));
	}

	/** Job 88 rules: the shrine stays asleep until the wyrm is slain; /kingdom leave outside does nothing. */
	@Test
	void shrineNeedsTheWyrm() {
		ServerPlayer p = HOST.player();
		KingdomOfHope.Data d = KingdomOfHope.Data.get(HOST.server());
		// The current awake flag is saved and forced false so the sleep rule is tested whatever
		// earlier tests set; it is put back below.
		boolean was = d.awake;
		d.awake = false;
		// useShrine returns true here, yet it must neither wake the shrine nor move the player in.
		assertTrue(KingdomOfHope.useShrine(p));
		assertFalse(KingdomOfHope.awake(HOST.server()));
		assertFalse(KingdomOfHope.in(p));
		d.awake = was;
		// Kept to show that /kingdom leave outside the Kingdom leaves the player's level
		// unchanged.
		var before = p.m_9236_();
		HOST.run("/kingdom leave");
		assertEquals(before, p.m_9236_());
	}

	/** Job 89: approaching the Colossus's ground raises it; its fall grants the relic; the bell waits for all three. */
	@Test
	void colossusRisesFallsAndBellWaits() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss kingdom go");
		ServerLevel k = KingdomOfHope.level(HOST.server());
		Vec3 at = Vec3.m_82539_(HopeBosses.COLOSSUS_AT);
		// Standing 5 blocks along x from the Colossus's spot and ticking 20 lets the proximity
		// check raise the boss.
		p.m_6021_(at.f_82479_ + 5, at.f_82480_, at.f_82481_);
		HOST.run("tick 20");
		Mob boss = HopeBosses.alive(k, HopeBosses.Kind.COLOSSUS);
		assertNotNull(boss);
		assertEquals(900, boss.m_21233_(), 0.01);
		// Killing the boss must clear it from alive, set the slain mark and grant its relic
		// memory.
		boss.m_6074_();
		assertNull(HopeBosses.alive(k, HopeBosses.Kind.COLOSSUS));
		assertTrue(KingdomOfHope.marked(HOST.server(), "slain_rootbound_colossus"));
		assertNotNull(SoulDataHelper.get(p).orElseThrow().findMemory(HopeBosses.Kind.COLOSSUS.relicId()));
		// the Dome bell: the Breaking is not ready after one boss
		List<String> out = new java.util.ArrayList<>(HOST.run("useon " + HopeStory.BELL.m_123341_() + " " + HopeStory.BELL.m_123342_() + " " + HopeStory.BELL.m_123343_()));
		assertFalse(TheBreaking.active());
		out.addAll(HOST.run("tick 1"));
		assertTrue(out.contains("The bell is silent. The Kingdom's three guardians still stand."));
		// Sends the player home so later tests start outside the Kingdom.
		HOST.run("/ss kingdom home");
	}

	/** Job 89: the Hopeforged set hits the Kingdom's creatures 25% harder (50% when all corrupted); others plainly. */
	@Test
	void hopeforgedBonus() {
		ServerPlayer p = HOST.player();
		Mob mob = EntityType.f_20501_.m_20615_(p.m_284548_());
		mob.m_6021_(p.m_20185_() + 2, p.m_20186_(), p.m_20189_());
		p.m_284548_().m_7967_(mob);
		mob.m_20049_("shadowslave_kingdom_mob");
		// The unarmoured hit is the baseline; hopeforged must give 1.25 times it, the corrupted
		// set 1.5 times, and removing the kingdom tag brings it back to 1.0.
		float plain = hit(p, mob);
		wear(p, "hopeforged");
		assertEquals(plain * 1.25f, hit(p, mob), 0.01);
		wear(p, "corrupted_hopeforged");
		assertEquals(plain * 1.5f, hit(p, mob), 0.01);
		mob.m_20137_("shadowslave_kingdom_mob");
		assertEquals(plain, hit(p, mob), 0.01);
		wear(p, null);
		mob.m_146870_();
	}

	/**
	 * Returns the damage a single 4-point hit deals: health is refilled first and the
	 * invulnerability timer zeroed so back-to-back hits are not ignored.
	 */
	private static float hit(ServerPlayer p, Mob mob) {
		mob.m_21153_(mob.m_21233_());
		mob.f_19802_ = 0;
		mob.m_6469_(p.m_269291_().m_269075_(p), 4f);
		return mob.m_21233_() - mob.m_21223_();
	}

	/**
	 * Equips shadowslave:<set>_helmet through _boots in the four armour slots, matched by index,
	 * or empties all four when set is null.
	 */
	private static void wear(ServerPlayer p, String set) {
		EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
		String[] piece = {"helmet", "chestplate", "leggings", "boots"};
		for (int i = 0; i < 4; i++)
			p.m_8061_(slots[i], set == null ? ItemStack.f_41583_
					: new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("shadowslave", set + "_" + piece[i]))));
	}
}
