package com.talnolix.aspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.talnolix.aspect.behavior.ScaleMail;
import com.talnolix.aspect.behavior.SeventhNight;
import com.talnolix.aspect.behavior.Thunderkin;
import com.talnolix.client.HorrorClient;
import com.talnolix.memory.ArmorSets;
import com.talnolix.memory.MemoryDef;
import com.talnolix.memory.Memories;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 113-119: aspect passives started by ticks, items, chat, world events and fights. */
class AspectPassivesTest {
	private static final Host HOST = Host.boot();

	static {
		HOST.run("tick 40");
		answerSpell();
	}

	/** The Spell's choice (40 ticks after login or /ss reset) answered, as a player does first: keys go to an open screen. */
	private static void answerSpell() {
		HOST.run("click Leave it to chance");
		HOST.run("click Commoner");
	}

	/**
	 * Sets rank before aspect and runs no tick; callers tick themselves when they need it.
	 */
	private static SoulData bear(String rank, ResourceLocation aspect) {
		HOST.run("/ss rank set Dev " + rank);
		HOST.run("/ss aspect set Dev " + aspect);
		HOST.run("/ss essence fill Dev");
		return SoulDataHelper.get(HOST.player()).orElseThrow();
	}

	@AfterEach
	void reset() {
		HOST.run("sneak off");
		// An empty map restores the code defaults for every aspect, undoing tune.
		new AspectTuningLoader().apply(Map.of(), null, null);
		// This also opens the Spell's choice again, so tests that press keys or chat answer it
		// first.
		HOST.run("/ss reset Dev");
		HOST.player().m_21153_(HOST.player().m_21233_());
	}

	/**
	 * Loads only this aspect's file; all other aspects keep their defaults until reset.
	 */
	private static void tune(ResourceLocation aspect, String json) {
		new AspectTuningLoader().apply(Map.of(aspect, JsonParser.parseString(json)), null, null);
	}

	/**
	 * Sets the player's facing to 0 and adds a zombie dz blocks along z, so it stands ahead of
	 * him.
	 */
	private static Mob zombieAhead(double dz) {
		ServerPlayer p = HOST.player();
		p.m_146922_(0);
		Mob z = EntityType.f_20501_.m_20615_(p.m_284548_());
		z.m_6027_(p.m_20185_(), p.m_20186_(), p.m_20189_() + dz);
		p.m_284548_().m_7967_(z);
		return z;
	}

	/**
	 * Index of the first inventory slot holding Thunderkin's stone, or -1 if there is none.
	 */
	private static int stoneSlot(ServerPlayer p) {
		for (int i = 0; i < p.m_150109_().m_6643_(); i++)
			if (Thunderkin.STONE.equals(MemoryDef.memoryId(p.m_150109_().m_8020_(i)))) return i;
		return -1;
	}

	/** Job 113: a bearer's per-second tick gifts the signature memory once, announced once. */
	@Test
	void signatureMemoryIsGiftedOnce() {
		SoulData data = bear("divine", Aspects.SEVENTH_NIGHT);
		// One 20-tick second runs the per-second tick that gives the memory.
		List<String> out = HOST.run("tick 20");
		assertNotNull(data.ownedMemory(SeventhNight.REEL));
		assertTrue(out.contains("You have gained a Memory: Cursed Reel."), out.toString());
		// A further second must not repeat the gift.
		assertFalse(HOST.run("tick 20").stream().anyMatch(l -> l.contains("cursed reel")));
	}

	/** Job 114: on a new day (chance tuned to 1) a God Incarnate sheds G-Cells to a nearby player. */
	@Test
	void godIncarnateShedsGCells() {
		ServerPlayer dev = HOST.player();
		ServerLevel level = dev.m_284548_();
		HOST.run("join Alex");
		ServerPlayer alex = HOST.server().m_6846_().m_11255_("Alex");
		// Alex stands 2 blocks from Dev so he counts as nearby.
		HOST.run("as Alex tp " + (dev.m_20185_() + 2) + " " + dev.m_20186_() + " " + dev.m_20189_());
		try {
			// A chance of 1 makes the shed certain on the new day.
			tune(Aspects.GOD_INCARNATE, "{\"flaw\":{\"gcell_chance\":1.0}}");
			bear("divine", Aspects.GOD_INCARNATE);
			HOST.run("tick 20");
			// Adding 24000, one full day, moves the level into a new day.
			level.m_8615_(level.m_46468_() + 24000);
			HOST.run("tick 20");
			assertTrue(alex.m_150109_().m_18949_(java.util.Set.of(ModItems.G_CELL.get())));
		} finally {
			// Alex is removed even if an assert fails, since the host is shared.
			HOST.server().m_6846_().m_11286_(alex);
			alex.m_146870_();
		}
	}

	/** Job 115: sneak-using the offered stone picks the Stormbeast path at Supreme and uses the stone up; below, it waits. */
	@Test
	void offeredStoneChoosesPath() {
		ServerPlayer p = HOST.player();
		SoulData data = bear("transcendent", Aspects.THUNDERKIN);
		HOST.run("tick 20");
		Memories.summon(p, data.getMemories().indexOf(data.ownedMemory(Thunderkin.STONE)));
		int slot = stoneSlot(p);
		assertTrue(slot >= 0);
		p.m_21008_(InteractionHand.MAIN_HAND, p.m_150109_().m_8020_(slot));
		HOST.run("sneak on");
		HOST.run("use");
		// At Transcendent the use waits: the path stays empty and the stone is kept.
		assertEquals("", Thunderkin.path(p));
		HOST.run("/ss rank set Dev supreme");
		HOST.run("use");
		assertEquals(Thunderkin.STORMBEAST, Thunderkin.path(p));
		// On choosing, the stone is used up both as an item and as a memory.
		assertEquals(-1, stoneSlot(p));
		assertEquals(null, data.ownedMemory(Thunderkin.STONE));
		// Thunderkin's path is cleared here because later tests expect none.
		Thunderkin.reset(p);
	}

	/** Job 116: after the slot-5 prompt the next chat line is kept private and cast; "cancel" costs nothing. */
	@Test
	void eminenceIncantationFromChat() {
		SoulData data = bear("supreme", Aspects.EMINENCE);
		// The choice reopened by the previous reset is answered so the key reaches the game.
		answerSpell();
		assertTrue(HOST.run("say hello").contains("<Dev> hello"));
		HOST.run("key key.shadowslave.ability_5");
		assertFalse(HOST.run("say cancel").contains("<Dev> cancel"), "the prompt keeps the line out of chat");
		// Cancel starts no cooldown.
		assertEquals(0, data.getCooldown(4));
		HOST.run("key key.shadowslave.ability_5");
		float before = data.getEssence();
		assertFalse(HOST.run("say 16 destroy").contains("<Dev> 16 destroy"));
		// The cast line costs 150 essence.
		assertEquals(before - 150f, data.getEssence(), 0.01f);
		assertTrue(data.getCooldown(4) > 0);
	}

	/** Job 117: a Thunderkin catches a bolt that strikes nearby. */
	@Test
	void thunderkinCatchesLightning() {
		bear("supreme", Aspects.THUNDERKIN);
		List<String> out = HOST.run("spawn minecraft:lightning_bolt");
		assertTrue(out.contains("You catch the lightning!"), out.toString());
		assertTrue(Thunderkin.charge(HOST.player()) > 0);
		Thunderkin.reset(HOST.player());
	}

	/** Job 117 rules: Dreamreaper refuses sleep but keeps the bed spawn; Silent Hunter refuses darkness, others take it. */
	@Test
	void sleepAndEffectPassives() {
		ServerPlayer p = HOST.player();
		bear("divine", Aspects.DREAMREAPER);
		BlockPos bed = p.m_20183_().m_7918_(3, 0, 0);
		p.m_284548_().m_46597_(bed, Blocks.f_50028_.m_49966_());
		long time = p.m_284548_().m_46468_();
		// Night time so the bed could be used at all; the time is set back straight after.
		p.m_284548_().m_8615_(13000);
		HOST.run("useon " + bed.m_123341_() + " " + bed.m_123342_() + " " + bed.m_123343_());
		p.m_284548_().m_8615_(time);
		assertFalse(p.m_5803_());
		// Sleep is refused, yet the bed position is still kept.
		assertEquals(bed, p.m_8961_());
		// Dreamreaper takes the effect that Silent Hunter refuses below.
		assertTrue(p.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 100)));
		p.m_21195_(MobEffects.f_216964_);
		bear("divine", Aspects.SILENT_HUNTER);
		p.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 100));
		assertFalse(p.m_21023_(MobEffects.f_216964_));
	}

	/** Job 118: the curse laid by Seven Days hops to whoever the cursed one hits, counts down on the HUD, then strikes. */
	@Test
	void seventhNightCurseHopsAndStrikes() {
		ServerPlayer p = HOST.player();
		// A 60-tick curse doing 1 damage keeps the test short and Dev alive.
		tune(Aspects.SEVENTH_NIGHT, "{\"fifth\":{\"ticks\":60,\"min_ticks_after_pass\":20,\"damage\":1}}");
		bear("supreme", Aspects.SEVENTH_NIGHT);
		answerSpell();
		Mob z = zombieAhead(3);
		HOST.run("key key.shadowslave.ability_5");
		assertTrue(SeventhNight.curseTicks(z) > 0);
		// The cursed zombie hitting Dev moves the curse from it to him.
		p.m_6469_(p.m_269291_().m_269333_(z), 1f);
		assertEquals(0, SeventhNight.curseTicks(z));
		assertTrue(SeventhNight.curseTicks(p) > 0);
		z.m_146870_();
		HOST.run("tick 25");
		// After 25 ticks the countdown has reached the HUD.
		assertTrue(HorrorClient.curseSeconds > 0);
		List<String> out = HOST.run("tick 60");
		// 60 more ticks outlast the curse; once it strikes, its key is gone from the persistent
		// data.
		assertFalse(p.getPersistentData().m_128441_("shadowslave_seven_days_until"));
		assertTrue(out.contains("The days are up. The curse comes due."), out.toString());
	}

	/** Job 119: a full Vermilion Scale Mail gives fire resistance and sets melee attackers alight. */
	@Test
	void vermilionScaleMailBurnsAttackers() {
		ServerPlayer p = HOST.player();
		bear("divine", Aspects.EMBER_HEART);
		assertTrue(Memories.grant(p, ScaleMail.VERMILION, false));
		SoulData data = SoulDataHelper.get(p).orElseThrow();
		Memories.summon(p, data.getMemories().indexOf(data.findMemory(ScaleMail.VERMILION)));
		assertEquals(ScaleMail.VERMILION, ArmorSets.fullSet(p));
		HOST.run("tick 20");
		assertTrue(p.m_21023_(MobEffects.f_19607_));
		Mob z = zombieAhead(2);
		p.m_6469_(p.m_269291_().m_269333_(z), 1f);
		assertTrue(z.m_6060_());
		// Armor is taken off so the set's effects do not follow into later tests.
		for (EquipmentSlot s : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
			p.m_8061_(s, ItemStack.f_41583_);
		z.m_146870_();
	}
}
