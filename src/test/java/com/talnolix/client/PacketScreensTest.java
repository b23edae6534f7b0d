/*
 * Drives server commands and packets through the shared Host and checks what the client then
 * shows: HUD lines, hidden overlay parts, name tags and the open screen. Screens are compared by
 * simple class name and driven with text commands such as click, key and screen, so the assertions
 * depend on exact button labels and screen text. Each test changes the one player's soul, position
 * or world and undoes those changes at its end, mostly with /ss reset Dev, because all tests share
 * one Host.
 */
package com.talnolix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.FixedAspectAdmin;
import com.talnolix.aspect.HorrorSync;
import com.talnolix.economy.Currency;
import com.talnolix.economy.Trades;
import com.talnolix.economy.Wallet;
import com.talnolix.entity.Quartermaster;
import com.talnolix.entity.Threadmender;
import com.talnolix.entity.WorldBossEntity;
import com.talnolix.network.FullnessPacket;
import com.talnolix.network.ModNetwork;
import com.talnolix.registry.ModBlocks;
import com.talnolix.registry.ModEntities;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.InfectionMode;
import com.talnolix.soul.Origin;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 154, 157, 158: client state and screens driven by the server's packets. */
class PacketScreensTest {
	/**
	 * Booted once when the class loads and shared by every test here, so state a test leaves
	 * behind is seen by the next one.
	 */
	private static final Host HOST = Host.boot();

	/**
	 * Posts a pre-render event for one vanilla overlay part; the bus returns true when a listener
	 * cancelled it, which here means the part is hidden.
	 */
	private static boolean hidden(VanillaGuiOverlay part) {
		return MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(HOST.client().m_91268_(), new GuiGraphics(), 0, part.type()));
	}

	/**
	 * Gives "none" when no screen is open, so tests can compare a plain string either way.
	 */
	private static String screen() {
		return HOST.client().f_91080_ == null ? "none" : HOST.client().f_91080_.getClass().getSimpleName();
	}

	/**
	 * Passes null to the client after each test so a screen left open by one test cannot satisfy
	 * the next test's screen() check.
	 */
	@AfterEach
	void close() {
		HOST.client().m_91152_(null);
	}

	/** Job 154: Dread, the Seven Days curse, haze and fullness sent by the server show on the client; unstudied creatures stay unknown. */
	@Test
	void fearHorrorAndFullnessReachTheClient() {
		// Dread 60 and a 125-second curse: 125 seconds is 2 minutes 5 seconds, hence the expected
		// HUD line Curse: 2:05.
		HOST.run("/ss lanternhost dread Dev 60");
		HorrorSync.curseSeconds(HOST.player(), 125);
		HorrorSync.haze(HOST.player(), true);
		HOST.run("tick 10");
		assertEquals(60, FearDreadClient.dread);
		assertTrue(HorrorClient.haze);
		List<String> hud = HOST.run("hud");
		assertTrue(hud.containsAll(List.of("Afraid", "Curse: 2:05")), hud.toString());
		// A fullness of 85 must hide the health bar but not the hotbar, and sending 0 afterwards
		// must show the health bar again.
		ModNetwork.sendToPlayer(new FullnessPacket(85), HOST.player());
		HOST.run(""); // the client handles it on its own turn
		assertTrue(hidden(VanillaGuiOverlay.PLAYER_HEALTH));
		assertFalse(hidden(VanillaGuiOverlay.HOTBAR)); // the hotbar goes only from 95
		ModNetwork.sendToPlayer(new FullnessPacket(0), HOST.player());
		HOST.run("");
		assertFalse(hidden(VanillaGuiOverlay.PLAYER_HEALTH));
		// The position is saved so the player can be put back after the creature check.
		double x = HOST.player().m_20185_(), y = HOST.player().m_20186_(), z = HOST.player().m_20189_();
		HOST.player().m_6021_(1000, y, 1000); // out of the spawn village, where nightmare creatures are kept out
		String spawned = HOST.run("spawn shadowslave:abyss_crawler").get(0);
		// The spawn reply carries the entity id after a '#'; the regex keeps only those digits, so
		// a reply ending in #42 looks up entity 42.
		Mob mob = (Mob) HOST.player().m_284548_().m_6815_(Integer.parseInt(spawned.replaceAll(".*#(\\d+).*", "$1")));
		RenderNameTagEvent tag = new RenderNameTagEvent(mob, mob.m_7770_(), null, null, null, 0, 0);
		MinecraftForge.EVENT_BUS.post(tag);
		assertTrue(tag.getContent().getString().endsWith("(unknown)"), tag.getContent().getString());
		mob.m_146870_();
		HOST.player().m_6021_(x, y, z);
		// Undoes the Dread, curse and haze; the ten ticks let the zeros reach the client before
		// the next test.
		HOST.run("/ss lanternhost dread Dev 0");
		HorrorSync.curseSeconds(HOST.player(), 0);
		HorrorSync.haze(HOST.player(), false);
		HOST.run("tick 10");
	}

	/** Job 157: the Spell's choice opens after /ss choose; a fallen world boss offers its Aspect, accepted on the screen. */
	@Test
	void serverPromptedChoices() {
		// The choice screen is checked only after 41 ticks; picking chance and then Commoner
		// stores both in the soul and closes the screen.
		HOST.run("/ss choose Dev");
		HOST.run("tick 41");
		assertEquals("SpellScreen", screen());
		HOST.run("click Leave it to chance");
		HOST.run("click Commoner");
		SoulData data = SoulDataHelper.get(HOST.player()).orElseThrow();
		assertEquals(InfectionMode.CHANCE, data.getInfectionMode());
		assertEquals(Origin.COMMONER, data.getOrigin());
		assertEquals("none", screen());

		HOST.run("/ss rank set Dev sleeper");
		double x = HOST.player().m_20185_(), y = HOST.player().m_20186_(), z = HOST.player().m_20189_();
		HOST.player().m_6021_(1000, y, 1000);
		HOST.run("/ss worldboss spawn tyrant");
		// Keeps the last entity that is both a world boss and a Monster; if none exists, boss
		// stays null and the next line throws.
		Monster boss = null;
		for (Entity e : HOST.player().m_284548_().m_8583_()) if (e instanceof WorldBossEntity && e instanceof Monster m) boss = m;
		// The damage source is built from the player, so the offer screen must open for this
		// player one tick later.
		boss.m_6667_(boss.m_269291_().m_269075_(HOST.player()));
		HOST.run("tick 1");
		assertEquals("AspectOfferScreen", screen());
		HOST.run("click Take it");
		// The SoulData read earlier is checked again, so it must reflect the Aspect taken on the
		// screen.
		assertEquals(Aspects.ECLIPSE_SOVEREIGN, data.getAspect());
		boss.m_146870_();
		HOST.player().m_6021_(x, y, z);
		HOST.run("/ss reset Dev");
	}

	/** Job 157: the rebirth keep screen saves the picks, the unmake offer is confirmed, and an op sets and clears a fixed Aspect on its panel. */
	@Test
	void keepUnmakeAndFixedAspectScreens() {
		// An Awakened Memory Artisan with full essence and one memory, which the keep screen
		// reports as 1 memory and 0 echoes.
		HOST.run("/ss rank set Dev awakened");
		HOST.run("/ss aspect set Dev shadowslave:memory_artisan");
		HOST.run("/ss essence fill Dev");
		HOST.run("/ss memory give Dev shadowslave:eclipse_fang");
		HOST.run("/rebirth keep");
		assertEquals("RebirthKeepScreen", screen());
		HOST.run("click Strongest");
		assertEquals(List.of("Saved: 1 memories and 0 echoes will be kept (up to 5 of each)."), HOST.run("click Save"));

		SoulData data = SoulDataHelper.get(HOST.player()).orElseThrow();
		// The soul sea key opens the screen with the unmake button; after Unmake is confirmed the
		// memories are empty and fragments read 5.
		HOST.run("key key.shadowslave.soul_sea");
		HOST.run("click \u2692"); // the crafter's unmake button on the memory row
		assertEquals("ConfirmScreen", screen());
		HOST.run("click Unmake");
		assertTrue(data.getMemories().isEmpty());
		assertEquals(5, data.getFragments());

		HOST.run("tick 20"); // a new second for the answer packets' rate limit
		HOST.run("/fixedaspect gui");
		assertEquals("FixedAspectScreen", screen());
		HOST.run("click Abysswalker"); // the first Aspect of the list
		HOST.run("click Set");
		HOST.run("tick 1"); // the panel updates its buttons on its tick
		// Set stores the Aspect under the player's UUID, and Clear removes that entry, so the
		// lookup then gives null.
		assertEquals(new ResourceLocation("ssriftbound", "abysswalker"), FixedAspectAdmin.entries().get(HOST.player().m_20148_()));
		HOST.run("click Clear");
		assertEquals(null, FixedAspectAdmin.entries().get(HOST.player().m_20148_()));
		HOST.run("/ss reset Dev");
	}

	/** Job 158: the Quartermaster's hunt board takes a hunt; the Threadmender rerolls a trait for 8 Fallen shards. */
	@Test
	void huntBoardAndThreadmender() {
		ServerPlayer p = HOST.player();
		ServerLevel level = p.m_284548_();
		Quartermaster qm = ModEntities.QUARTERMASTER.get().m_20615_(level);
		qm.m_7678_(p.m_20185_() + 2, p.m_20186_(), p.m_20189_(), 0, 0);
		// Accepting the hunt must copy this clan into the soul's hunt, and the screen text must
		// then show the current hunt.
		qm.setClan(new ResourceLocation("shadowslave", "valor"));
		level.m_7967_(qm);
		HOST.run("sneak on");
		HOST.run("interact shadowslave:quartermaster");
		HOST.run("sneak off");
		assertEquals("HuntScreen", screen());
		HOST.run("click Accept");
		SoulData data = SoulDataHelper.get(p).orElseThrow();
		assertEquals(qm.getClan(), data.getHunt().clan);
		assertTrue(HOST.run("screen").contains("Current hunt"));

		HOST.run("/ss rank set Dev awakened");
		HOST.run("/ss attributes reroll Dev");
		Threadmender tm = ModEntities.THREADMENDER.get().m_20615_(level);
		tm.m_7678_(p.m_20185_() - 2, p.m_20186_(), p.m_20189_(), 0, 0);
		level.m_7967_(tm);
		HOST.run("interact shadowslave:threadmender");
		assertEquals("ThreadmenderScreen", screen());
		// The first trait is recorded before the paid reroll so the test can check it is gone
		// afterwards.
		ResourceLocation first = data.getTraits().get(0);
		// Exactly 8 shards are added, the reroll price, so none may remain after Confirm.
		p.m_150109_().m_36054_(new ItemStack(ModItems.FALLEN_SOUL_SHARD.get(), 8));
		HOST.run("click Reroll (8 shards)");
		HOST.run("click Confirm");
		assertFalse(data.getTraits().contains(first), data.getTraits().toString());
		assertEquals(0, p.m_150109_().m_36022_(s -> s.m_150930_(ModItems.FALLEN_SOUL_SHARD.get()), 0, null));
		qm.m_146870_();
		tm.m_146870_();
		HOST.run("/ss reset Dev");
	}

	/** Job 158: a trade with Alex opens the trade screen with the offers as they change; a Soul Forge and the Artisan's bench open theirs. */
	@Test
	void tradeForgeAndInscribeScreens() {
		ServerPlayer p = HOST.player();
		ServerLevel level = p.m_284548_();
		HOST.run("join Alex");
		ServerPlayer alex = HOST.server().m_6846_().m_11255_("Alex");
		HOST.run("as Alex tp " + (p.m_20185_() + 1) + " " + p.m_20186_() + " " + p.m_20189_());
		HOST.run("/trade Alex");
		HOST.run("as Alex /trade accept Dev");
		assertEquals("TradeScreen", screen());
		// 30 coins make an offer of 20 coins and 0 marks affordable; the screen must show it on
		// the line after You offer.
		Wallet.add(p, Currency.COINS, 30);
		Trades.offer(p, 20, 0);
		List<String> text = HOST.run("screen");
		assertTrue(text.contains("Trade with Alex"), text.toString());
		assertEquals("20 coins, 0 marks", text.get(text.indexOf("You offer") + 1), text.toString());
		// After close() and m_6915_ no trade session may remain; the coins and Alex are then
		// removed.
		close();
		p.m_6915_();
		assertNull(Trades.sessionOf(p));
		Wallet.add(p, Currency.COINS, -30);
		HOST.server().m_6846_().m_11286_(alex);
		alex.m_146870_();

		BlockPos pos = p.m_20183_().m_7918_(1, 0, 0);
		BlockState forge = ModBlocks.SOUL_FORGE.get().m_49966_();
		level.m_46597_(pos, forge);
		HOST.run("useon " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
		assertEquals("SoulForgeScreen", screen());
		assertTrue(HOST.run("screen").contains("Put fuel in the slot and lay out a recipe."));
		close();
		p.m_6915_();
		level.m_46597_(pos, Blocks.f_50016_.m_49966_());

		HOST.run("/ss rank set Dev awakened");
		HOST.run("/ss aspect set Dev shadowslave:memory_artisan");
		HOST.run("/ss essence fill Dev");
		p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_); // the starter kit's first item went to the hand
		HOST.run("key key.shadowslave.ability_2"); // the Memory Artisan's bench
		assertEquals("InscribeScreen", screen());
		assertTrue(HOST.run("screen").contains("Hold an item to inscribe."));
		HOST.run("/ss reset Dev");
	}
}
