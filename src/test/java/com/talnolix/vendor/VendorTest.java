/*
 * Tests the memory vendor two ways: through a spawned, right-clicked vendor, and through its stock
 * table directly. Each offer in the opened merchant menu is matched against the stock graded at or
 * below the server's vendor level. The table's level curve, window sizes and seeding are probed,
 * then the per-window purchase counts kept in VendorLevels.
 */
package com.talnolix.vendor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.item.MemoryWritItem;
import com.talnolix.registry.ModItems;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.trading.MerchantOffer;
import org.junit.jupiter.api.Test;
import standin.Host;

class VendorTest {
	private static final Host HOST = Host.boot();

	/** Job 49: the reload reads memory_vendor.json; right-clicking the vendor shows this window's stock, priced in coins. */
	@Test
	void vendorSellsTheLoadedStock() {
		VendorStock.Table t = VendorStock.table();
		assertEquals(List.of(10, 70, 150, 250), t.levelXp());
		assertEquals(new ResourceLocation("shadowslave", "weavers_sash"), t.stock().get(0).memory());
		HOST.run("spawn shadowslave:memory_vendor");
		HOST.run("interact shadowslave:memory_vendor");
		// The interaction is expected to leave a MerchantMenu open, and any other menu fails this
		// cast.
		List<MerchantOffer> offers = ((net.minecraft.world.inventory.MerchantMenu) HOST.player().f_36096_).m_40075_();
		assertFalse(offers.isEmpty());
		int level = VendorLevels.get(HOST.server()).level();
		// Any grade up to the current level passes, so offers are checked as eligible stock, not
		// as the exact window for this seed.
		Set<ResourceLocation> sold = t.stock().stream().filter(e -> e.grade() <= level).map(VendorStock.Entry::memory).collect(Collectors.toSet());
		for (MerchantOffer o : offers) {
			assertTrue(sold.contains(MemoryWritItem.memoryOf(o.m_45368_())), o.m_45368_().toString());
			assertTrue(o.m_45358_().m_150930_(ModItems.FATE_WEAVE_COIN.get()));
		}
	}

	/** The XP curve levels the vendor, a higher level widens the window and lets higher grades in; a new window starts a fresh batch. */
	@Test
	void levelsWindowsAndBatches() {
		VendorStock.Table t = VendorStock.table();
		// With thresholds 10, 70, 150 and 250, 9 XP is under 10, so level 1; 70 meets the second
		// threshold, so 3; 100000 passes all four and is capped at 5.
		assertEquals(1, t.level(9));
		assertEquals(3, t.level(70));
		assertEquals(5, t.level(100000));
		assertEquals(t.offers(), t.window(42L, 1).size());
		// Each level past 1 adds offersPerLevel, so level 3 adds two of them.
		assertEquals(t.offers() + 2 * t.offersPerLevel(), t.window(42L, 3).size());
		assertTrue(t.window(42L, 1).stream().allMatch(e -> e.grade() == 1));
		assertEquals(t.window(42L, 3), t.window(42L, 3));
		VendorLevels v = VendorLevels.get(HOST.server());
		// A random UUID keeps counts already stored on the server out of these results.
		UUID someone = UUID.randomUUID();
		v.recordPurchase(someone, 7, "shadowslave:tide_charm@1");
		v.recordPurchase(someone, 7, "shadowslave:tide_charm@1");
		assertEquals(2, v.bought(someone, 7, "shadowslave:tide_charm@1"));
		assertEquals(0, v.bought(someone, 8, "shadowslave:tide_charm@1"));
		v.recordPurchase(someone, 8, "shadowslave:tide_charm@1");
		// Recording a purchase in window 8 drops window 7's count to 0.
		assertEquals(0, v.bought(someone, 7, "shadowslave:tide_charm@1"));
	}
}
