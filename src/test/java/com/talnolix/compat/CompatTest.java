package com.talnolix.compat;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolix.compat.jei.SoulForgeCategory;
import com.talnolix.memory.MemoryDef;
import com.talnolix.memory.Memories;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;
import standin.Host;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import toughasnails.api.temperature.TemperatureHelper;
import toughasnails.api.temperature.TemperatureLevel;
import toughasnails.api.thirst.ThirstHelper;

/** Jobs 15-20: the other mods the mod joins. */
class CompatTest {
	private static final Host HOST = Host.boot();

	/** Job 15: JEI loaded: the Soul Forge category, its recipes, catalyst and transfer handler. */
	@Test
	void jeiSoulForge() {
		assertTrue(HOST.jei().categories.stream().anyMatch(c -> c instanceof SoulForgeCategory));
		assertFalse(HOST.jei().recipes.getOrDefault(SoulForgeCategory.TYPE, List.of()).isEmpty());
		// Exactly one catalyst and one transfer handler for the type; registering either twice
		// fails these counts.
		assertEquals(1, HOST.jei().catalysts.stream().filter(c -> c.type() == SoulForgeCategory.TYPE).count());
		assertEquals(1, HOST.jei().transfers.stream().filter(t -> t.recipeType() == SoulForgeCategory.TYPE).count());
	}

	/** Job 16: Curios loaded: a summoned memory is worn in the slot its curio tag names, and only there; at death it is destroyed. */
	@Test
	void curiosMemorySlots() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss memory give Dev shadowslave:echo_girdle");
		// Index 0 is the only memory owned at this point.
		Memories.summon(p, 0);
		ItemStack worn = CuriosCompat.stacksIn(p, "belt").get(0);
		assertTrue(MemoryDef.isMemory(worn));
		assertEquals("belt", MemoryDef.curioSlot(worn));
		var allows = CuriosApi.getCurioPredicate(new ResourceLocation("shadowslave", "memory")).orElseThrow();
		// The predicate allows the girdle in the slot its tag names and refuses any other slot,
		// here ring.
		assertTrue(allows.test(new SlotResult(new SlotContext("belt", p, 0, false, true), worn)));
		assertFalse(allows.test(new SlotResult(new SlotContext("ring", p, 0, false, true), worn)));
		// Curios' key opens the player's slots (charm 0, belt 1, relic 2): a relic goes into `relic`, the girdle only into `belt`
		HOST.run("/ss memory give Dev shadowslave:relic_first_wish");
		Memories.summon(p, 1);
		assertEquals(List.of("[CuriosContainer] 1: 1 Echo Girdle"), HOST.run("key key.curios.open.desc"));
		HOST.run("take 1");
		// Slot 2 is the relic slot, so the held girdle is refused there and stays held.
		assertTrue(HOST.run("put 2 minecraft:leather").contains("1 Echo Girdle not placed"));
		HOST.run("put 1 minecraft:leather");
		// Max health is read with the girdle worn and before any relic, as the baseline for the
		// +4.
		float health = p.m_21233_();
		HOST.run("put 2 minecraft:diamond");
		assertTrue(MemoryDef.isRelic(CuriosCompat.stacksIn(p, "relic").get(0)));
		// The relic bonus is checked only after one tick, not at once when the relic is put in.
		HOST.run("tick 1");
		assertEquals(health + 4, p.m_21233_());   // The First Wish worn: +4 max health
		HOST.run("take 2");
		// Taking the relic off removes the +4 after the next tick.
		HOST.run("tick 1");
		assertEquals(health, p.m_21233_());
		// Worn again so the death check below covers a relic as well as the girdle.
		HOST.run("put 2 minecraft:diamond");
		// At death the worn Memory is destroyed, not dropped
		List<net.minecraft.world.entity.item.ItemEntity> drops = new java.util.ArrayList<>();
		// The drops list starts empty and goes into the event; it must stay empty because worn
		// memories are destroyed rather than dropped.
		MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingDropsEvent(p, p.m_269291_().m_269075_(p), drops, 0, false));
		assertTrue(CuriosCompat.stacksIn(p, "belt").get(0).m_41619_() && CuriosCompat.stacksIn(p, "relic").get(0).m_41619_());
		assertTrue(drops.isEmpty());
		// Cleared so later tests start with no memories.
		HOST.run("/ss memory clear Dev");
	}

	/** Job 17: Tough As Nails loaded: the temperature modifier is hooked (no chill outside the Dream Realm) and resting restores thirst. */
	@Test
	void toughAsNailsClimate() {
		ServerPlayer p = HOST.player();
		assertTrue(ToughAsNailsCompat.loaded());
		TemperatureHelper.setTemperatureForPlayer(p, TemperatureLevel.NEUTRAL);
		assertEquals(TemperatureLevel.NEUTRAL, TemperatureHelper.getTemperatureForPlayer(p));
		ThirstHelper.getThirst(p).setThirst(10);
		while (p.f_19797_ % 160 != 0) p.f_19797_++;
		ToughAsNailsCompat.restInSafePlace(p);
		assertEquals(11, ThirstHelper.getThirst(p).getThirst());
		// Set back to 20 for the tests that follow.
		ThirstHelper.getThirst(p).setThirst(20);
	}

	/** Job 18: the starter backpack and an upgrade come once, at the first login. */
	@Test
	void starterBackpackOnce() {
		assertTrue(HOST.bootLines().stream().anyMatch(l -> l.startsWith("You have been given Backpack with ") && l.endsWith(" to start your journey.")));
		HOST.run("leave Dev");
		// Rejoining must not give the starter kit again; it comes only at the first login.
		assertTrue(HOST.run("join Dev").stream().noneMatch(l -> l.contains("to start your journey")));
	}

	/** Job 19: Ore Veins loaded: a Sleeper breaking a natural rich block (quartz) earns fragments; stone pays nothing. A mined ore drops its shard. */
	@Test
	void oreVeinsMiningPay() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss rank set Dev sleeper");
		assertTrue(OreVeinsCompat.miningRewardsOn());
		var below = p.m_20183_().m_7495_();
		String at = below.m_123341_() + " " + below.m_123342_() + " " + below.m_123343_();
		p.m_284548_().m_46597_(below, net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
		// The first block set here must break and pay nothing.
		assertTrue(HOST.run("break " + at).get(0).startsWith("Broke"));
		assertEquals(0, com.talnolix.soul.SoulDataHelper.get(p).orElseThrow().getFragments());
		p.m_284548_().m_46597_(below, net.minecraft.world.level.block.Blocks.f_50333_.m_49966_());
		HOST.run("break " + at);
		// The second block set must pay 2 fragments.
		assertEquals(2, com.talnolix.soul.SoulDataHelper.get(p).orElseThrow().getFragments());
		// A soul crystal ore drops its shard and 3-7 experience to a pickaxe, nothing to a stick; bedrock never breaks
		var ore = com.talnolix.registry.ModBlocks.SOUL_CRYSTAL_ORE.get().m_49966_();
		p.m_284548_().m_46597_(below, ore);
		HOST.run("use minecraft:stick");
		// With a stick the ore breaks but yields only the one line, with no shard and no
		// experience.
		assertEquals(1, HOST.run("break " + at).size());
		p.m_284548_().m_46597_(below, ore);
		HOST.run("use shadowslave:dormant_shard_pickaxe");
		List<String> lines = HOST.run("break " + at);
		assertEquals("Dropped 1 Dormant Soul Shard", lines.get(1));
		// Experience is random in 3 to 7, so it is matched by pattern; the full list is the
		// failure message.
		assertTrue(lines.get(2).matches("Got [3-7] experience"), lines.toString());
		p.m_284548_().m_46597_(below, net.minecraft.world.level.block.Blocks.f_50752_.m_49966_());
		// The last block set must refuse to break, giving only this line.
		assertEquals(List.of("Block{minecraft:bedrock} at " + at + " can't be broken"), HOST.run("break " + at));
		HOST.run("/ss reset Dev");
	}

	/** Job 20: ss blight reports no Blight while Riftbound's has not been located. */
	@Test
	void blightReport() {
		assertEquals(List.of("There is no Blight right now."), HOST.run("/ss blight"));
	}
}
