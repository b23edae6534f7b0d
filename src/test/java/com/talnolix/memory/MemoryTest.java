package com.talnolix.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.compat.CuriosCompat;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.SoulSeaActionPacket;
import com.talnolix.network.SoulSeaActionPacket.Action;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import org.junit.jupiter.api.Test;
import standin.Host;

class MemoryTest {
	private static final Host HOST = Host.boot();

	private static SoulData soul() {
		return SoulDataHelper.get(HOST.player()).orElseThrow();
	}

	/** The wallet index of an owned memory, given first by /ss memory give if not owned yet. */
	private static int own(String path) {
		ResourceLocation id = new ResourceLocation("shadowslave", path);
		// The memory is granted only when missing, so repeated calls across tests reuse the same
		// entry.
		if (soul().findMemory(id) == null) HOST.run("/ss memory give Dev " + id);
		// Searches by id because the wallet index depends on what earlier tests granted.
		for (int i = 0; i < soul().getMemories().size(); i++) if (soul().getMemories().get(i).id.equals(id)) return i;
		throw new AssertionError("not granted: " + id);
	}

	/** A Soul Sea button, as the screen sends it (a click every other tick: the packet guard allows 12 a second). */
	private static List<String> soulSea(Action action, int index) {
		ModNetwork.sendToServer(new SoulSeaActionPacket(action, index));
		// Output is taken before the pause, so it holds only the reply to this press.
		List<String> out = HOST.run("");
		// At 20 ticks a second, one press every 2 ticks is 10 a second, under the guard's 12.
		HOST.run("tick 2");
		return out;
	}

	/** The summoned stack of that memory in the inventory, or empty. */
	private static ItemStack carried(int index) {
		MemoryEntry e = soul().getMemories().get(index);
		// Stacks outside this list, such as a belt in the curios slot, are not found here.
		for (ItemStack s : HOST.player().m_150109_().f_35974_)
			if (e.id.equals(MemoryDef.memoryId(s))) return s;
		return ItemStack.f_41583_;
	}

	private static List<String> rightClick(ItemStack held) {
		HOST.player().m_21008_(InteractionHand.MAIN_HAND, held);
		return HOST.run("use");
	}

	/** Job 51: a granted memory is summoned from the Soul Sea as a nonce-stamped item, cannot be tossed, and is dismissed. */
	@Test
	void summonTossDismiss() {
		int i = own("rusted_cleaver");
		// Dismissing first removes any copy left by an earlier test, so the summon below stamps a
		// fresh nonce.
		soulSea(Action.DISMISS_MEMORY, i);
		soulSea(Action.SUMMON_MEMORY, i);
		ItemStack blade = carried(i);
		assertFalse(blade.m_41619_());
		assertNotEquals(0L, soul().getMemories().get(i).nonce);
		assertEquals(soul().getMemories().get(i).nonce, MemoryDef.nonce(blade));
		ServerPlayer sp = HOST.player();
		// The blade's index is set so the drop command acts on it. It is reset to 0 afterwards.
		sp.m_150109_().f_35977_ = sp.m_150109_().f_35974_.indexOf(blade);
		List<String> out = HOST.run("drop");
		assertTrue(out.contains("The Memory returns to your soul."), out.toString());
		// The toss is refused: the stack has left the inventory, yet nothing lies within 4 blocks.
		assertTrue(carried(i).m_41619_() && sp.m_284548_().m_6443_(ItemEntity.class, sp.m_20191_().m_82400_(4), e -> true).isEmpty());
		sp.m_150109_().f_35977_ = 0;
		soulSea(Action.DISMISS_MEMORY, i);
		assertTrue(carried(i).m_41619_());
		// Dismissing zeroes the nonce, so no earlier copy can match it any more.
		assertEquals(0L, soul().getMemories().get(i).nonce);
	}

	/** A copy whose nonce is stale fades on the next check; memories never drop on death. */
	@Test
	void staleCopiesFadeAndMemoriesNeverDrop() {
		int i = own("rusted_cleaver");
		soulSea(Action.SUMMON_MEMORY, i);
		// This copy keeps the nonce from before the dismissal. Put back afterwards, it is stale.
		ItemStack copy = carried(i).m_41777_();
		soulSea(Action.DISMISS_MEMORY, i);
		HOST.player().m_150109_().m_36054_(copy);
		// Within 20 ticks the check finds the stale copy and removes it.
		assertTrue(HOST.run("tick 20").contains("A false copy of a Memory fades away."));
		assertTrue(carried(i).m_41619_());
		soulSea(Action.SUMMON_MEMORY, i);
		List<ItemEntity> drops = new ArrayList<>(List.of(new ItemEntity(HOST.player().m_284548_(), 0, 70, 0, carried(i).m_41777_())));
		// The memory's stack among the death drops is removed, leaving the list empty.
		MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(HOST.player(), HOST.player().m_269291_().m_287172_(), drops, 0, false));
		assertTrue(drops.isEmpty());
		soulSea(Action.DISMISS_MEMORY, i);
	}

	/** Job 52: a kill made with the memory in hand feeds it; shards fed from the Soul Sea raise its level. */
	@Test
	void killsAndShardsGrowTheMemory() {
		int i = own("ashen_halberd");
		MemoryEntry e = soul().getMemories().get(i);
		soulSea(Action.SUMMON_MEMORY, i);
		ServerPlayer sp = HOST.player();
		sp.m_21008_(InteractionHand.MAIN_HAND, carried(i).m_41777_());
		// A kill may level the memory up and reset its xp, so either a rise in xp or a level above
		// 1 passes.
		int xp = e.xp;
		Mob zombie = EntityType.f_20501_.m_20615_(sp.m_284548_());
		zombie.m_7678_(sp.m_20185_() + 2, sp.m_20186_(), sp.m_20189_(), 0, 0);
		sp.m_284548_().m_7967_(zombie);
		zombie.m_6469_(sp.m_269291_().m_269075_(sp), 1e6f);
		assertTrue(e.xp > xp || e.level > 1);
		int level = e.level;
		// 64 shards must be enough for one bulk feed to raise at least one level.
		sp.m_150109_().m_36054_(new ItemStack(ModItems.DORMANT_SOUL_SHARD.get(), 64));
		soulSea(Action.FEED_MEMORY_BULK, i);
		assertTrue(e.level > level);
		// Leftover shards are removed so later shard counts start at zero.
		sp.m_150109_().m_36022_(s -> s.m_150930_(ModItems.DORMANT_SOUL_SHARD.get()), -1, sp.f_36095_.m_39730_());
		sp.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		soulSea(Action.DISMISS_MEMORY, i);
	}

	/** Feeding needs shards, and a fully grown memory refuses more. */
	@Test
	void feedingRefusals() {
		int i = own("chainbreaker");
		MemoryEntry e = soul().getMemories().get(i);
		// The level is set directly. With no shards held, the feed must refuse.
		e.level = 1;
		assertTrue(soulSea(Action.FEED_MEMORY, i).contains("You have no soul shards to feed it."));
		e.level = MemoryEntry.MAX_LEVEL;
		HOST.player().m_150109_().m_36054_(new ItemStack(ModItems.DORMANT_SOUL_SHARD.get(), 1));
		// At max level the feed refuses, and the single shard is kept.
		assertTrue(soulSea(Action.FEED_MEMORY, i).contains("This Memory is fully grown. Reforge it to grow further."));
		assertEquals(1, HOST.player().m_150109_().m_18947_(ModItems.DORMANT_SOUL_SHARD.get()));
		HOST.player().m_150109_().m_36022_(s -> s.m_150930_(ModItems.DORMANT_SOUL_SHARD.get()), -1, HOST.player().f_36095_.m_39730_());
	}

	/** Job 53: right-clicking a memory with a use ability fires it (The Unwritten Name wards), then it waits out its cooldown. */
	@Test
	void useAbilityFiresThenCoolsDown() {
		int i = own("the_unwritten_name");
		soulSea(Action.SUMMON_MEMORY, i);
		ItemStack name = carried(i);
		ServerPlayer sp = HOST.player();
		// Any ward from before is removed, so the next assertion sees only this use.
		sp.m_21195_(MobEffects.f_19617_);
		rightClick(name);
		assertTrue(sp.m_21023_(MobEffects.f_19617_));
		// The first use also starts the item's cooldown.
		assertTrue(sp.m_36335_().m_41519_(name.m_41720_()));
		sp.m_21195_(MobEffects.f_19617_);
		rightClick(name);
		assertFalse(sp.m_21023_(MobEffects.f_19617_)); // on cooldown: nothing
		// The cooldown is cleared so later tests can use the item at once.
		sp.m_36335_().m_41524_(name.m_41720_(), 0);
		sp.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		soulSea(Action.DISMISS_MEMORY, i);
	}

	/** Job 54: /belt imprint 1 with the belt in hand hooks an ability; worn, /belt use casts it as borrowed. */
	@Test
	void beltImprintAndUse() {
		ServerPlayer sp = HOST.player();
		HOST.run("/ss rank set Dev awakened");
		// The imprint takes ability 1 of the current aspect, so Skyborn's Take Wing is imprinted.
		HOST.run("/ss aspect set Dev shadowslave:skyborn");
		int i = own("weavers_sash");
		soulSea(Action.DISMISS_MEMORY, i);
		soulSea(Action.SUMMON_MEMORY, i);
		ItemStack worn = CuriosCompat.stacksIn(sp, "belt").get(0);
		sp.m_21008_(InteractionHand.MAIN_HAND, worn.m_41777_()); // taken off and held
		// The sash's imprint costs exactly these 4 shards, and none remain afterwards.
		sp.m_150109_().m_36054_(new ItemStack(ModItems.DORMANT_SOUL_SHARD.get(), 4));
		assertTrue(HOST.run("/belt imprint 1").contains("Weaver's Sash now holds Imprint: Take Wing (Skyborn)."));
		assertEquals(0, sp.m_150109_().m_18947_(ModItems.DORMANT_SOUL_SHARD.get()));
		sp.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		assertNotNull(BeltImprints.worn(sp));
		// The aspect is switched after imprinting, so the cast shows the belt uses its borrowed
		// Skyborn ability.
		HOST.run("/ss aspect set Dev shadowslave:rift_walker");
		// Essence is filled so the cost shows as a drop.
		HOST.run("/ss essence fill Dev");
		float essence = soul().getEssence();
		HOST.run("/belt use");
		assertTrue(soul().getEssence() < essence);
		// A second use straight away is still cooling down.
		assertTrue(HOST.run("/belt use").get(0).startsWith("Not ready yet:"));
	}

	/** The belt must be in hand to imprint and paid for in shards; /belt use wants a worn, imprinted belt. */
	@Test
	void beltRefusals() {
		ServerPlayer sp = HOST.player();
		HOST.run("/ss rank set Dev awakened");
		HOST.run("/ss aspect set Dev shadowslave:skyborn");
		sp.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		// An empty hand is refused before any other belt check.
		assertEquals(List.of("Hold the belt in your main hand."), HOST.run("/belt imprint 1"));
		int i = own("echo_girdle");
		soulSea(Action.SUMMON_MEMORY, i);
		// The girdle is taken from the belt slot, or from the inventory when it is not worn.
		sp.m_21008_(InteractionHand.MAIN_HAND, CuriosCompat.stacksIn(sp, "belt").stream()
				.filter(s -> soul().getMemories().get(i).id.equals(MemoryDef.memoryId(s))).findFirst().orElse(carried(i)).m_41777_());
		// The girdle costs 8 shards, and the inventory holds none.
		assertTrue(HOST.run("/belt imprint 1").get(0).startsWith("You need 8 "));
		sp.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		soulSea(Action.DISMISS_MEMORY, i);
		// Both belts are dismissed, so nothing imprinted is worn.
		soulSea(Action.DISMISS_MEMORY, own("weavers_sash"));
		assertEquals(List.of("You are not wearing an imprinted belt."), HOST.run("/belt use"));
	}
}
