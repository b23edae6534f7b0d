/*
 * Tests the key items: ranks earn keys that /keys lists, the Keeper's death grants the seventh,
 * keys do not leave their owner by tossing, death drops or foreign ownership, and a full inventory
 * gets no extra dropped copies. Every test drives the same booted host and its one player Dev
 * through text commands, so each sets rank or clears keys itself rather than relying on what an
 * earlier test left behind.
 */
package com.talnolix.keys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.dream.DreamRegistry;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import org.junit.jupiter.api.Test;
import standin.Host;

class KeysTest {
	private static final Host HOST = Host.boot();

	/**
	 * Counts slots rather than items: a slot counts when Keys.keyOf returns nonzero for its stack.
	 */
	private static int keysCarried(ServerPlayer p) {
		int n = 0;
		for (int i = 0; i < p.m_150109_().m_6643_(); i++) if (Keys.keyOf(p.m_150109_().m_8020_(i)) != 0) n++;
		return n;
	}

	/** Job 32: ranking past Sleeper earns keys 1..n, /keys lists them; killing the Keeper grants the seventh. */
	@Test
	void rankEarnsKeysAndTheKeeperGivesTheSeventh() {
		ServerPlayer p = HOST.player();
		// Resetting to none and clearing keys first makes the count start from zero, so ascended
		// is expected to yield exactly two keys.
		HOST.run("/ss rank set Dev none");
		HOST.run("/ss keys Dev clear");
		HOST.run("/ss rank set Dev ascended");
		List<String> out = HOST.run("/keys");
		assertTrue(out.contains("Keys held: 2/7"), out.toString());
		assertEquals(2, keysCarried(p));
		// Read before the Keeper dies; the grant is expected to raise this attribute value by 2,
		// within 0.1.
		double health = p.m_21051_(Attributes.f_22276_).m_22135_();
		LivingEntity keeper = DreamRegistry.KEEPER_OF_THE_EMPTY.get().m_20615_(p.m_284548_());
		keeper.m_7678_(p.m_20185_() + 2, p.m_20186_(), p.m_20189_(), 0, 0);
		// Posting the death event straight to the Forge bus runs the key listener without a fight;
		// the damage source names p, so the kill counts as the player's.
		MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(keeper, p.m_269291_().m_269075_(p)));
		assertTrue(Keys.has(p, Keys.KEEPER));
		assertEquals(3, keysCarried(p));
		assertEquals(health + 2, p.m_21051_(Attributes.f_22276_).m_22135_(), 0.1);
	}

	/** Keys cannot be tossed or dropped on death, and a key made for someone else is taken from the inventory. */
	@Test
	void keysStayBoundToTheirOwner() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss rank set Dev awakened");
		HOST.run("/keys");
		ItemStack key = Keys.stack(p, 1);
		p.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, key.m_41777_());
		// The host reports the drop as a toss; the key comes back, so the next /keys sync sees it
		// beside the one already held.
		assertTrue(HOST.run("drop").get(0).startsWith("Toss of "));
		HOST.run("/keys"); // the returned copy is a duplicate: the sweep keeps one
		// The list must be mutable because the drops handler removes key entities from it; an
		// empty list afterwards shows the key was kept out of the death drops.
		List<ItemEntity> drops = new ArrayList<>(List.of(new ItemEntity(p.m_284548_(), 0, 70, 0, key.m_41777_())));
		MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(p, p.m_269291_().m_269075_(p), drops, 0, false));
		assertTrue(drops.isEmpty());
		ItemStack foreign = key.m_41777_();
		// A random owner UUID makes this copy belong to someone else, so the /keys sweep must take
		// it and the count returns to its earlier value.
		foreign.m_41784_().m_128362_(Keys.TAG_OWNER, UUID.randomUUID());
		int before = keysCarried(p);
		p.m_150109_().m_36054_(foreign);
		HOST.run("/keys");
		assertEquals(before, keysCarried(p));
	}

	/** A key earned while the inventory is full waits for room: syncing again drops no further copies. */
	@Test
	void fullInventoryGetsNoDroppedCopies() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss rank set Dev none");
		HOST.run("/ss keys Dev clear");
		p.m_150109_().m_6211_();
		// 2304 stone is 36 full stacks of 64, which leaves no room for the key that awakening
		// grants.
		HOST.run("give minecraft:stone 2304");
		HOST.run("/ss rank set Dev awakened");
		HOST.run("/keys");
		// The second sync checks that a key still waiting for room is not dropped again.
		HOST.run("/keys");
		List<ItemEntity> dropped = p.m_284548_().m_6443_(ItemEntity.class, p.m_20191_().m_82400_(8),
				e -> Keys.keyOf(e.m_32055_()) != 0);
		assertEquals(1, dropped.size(), "only the grant's own copy lies on the ground");
		// Removing the dropped key and clearing the stone leave the shared player clean for later
		// tests.
		dropped.forEach(ItemEntity::m_146870_);
		p.m_150109_().m_6211_();
	}
}
