package com.talnolix.lore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Host;

class LoreTest {
	private static final Host HOST = Host.boot();

	/** Right-clicks the given lore book, held in the main hand. */
	private static List<String> read(ItemStack book) {
		ServerPlayer p = HOST.player();
		p.m_21008_(InteractionHand.MAIN_HAND, book);
		// Drops the host's own "Used ..." lines so only the book's messages remain.
		return HOST.run("use").stream().filter(l -> !l.startsWith("Used ")).toList();
	}

	/** Job 33: /lore give hands a book; reading it records it in the journal and /lore counts it. */
	@Test
	void givenBookIsReadAndRecorded() {
		// The journal is reset, so this read is the first, hence "1 of total".
		HOST.run("/lore reset Dev");
		ResourceLocation id = new ResourceLocation("shadowslave", "overworld/hunters_ledger");
		assertTrue(HOST.run("/lore give Dev " + id).get(0).startsWith("Gave A Hunter's Ledger to Dev"));
		ItemStack book = ItemStack.f_41583_;
		// Finds the given book by its id. If no slot matches, book keeps its initial value and the
		// read assertion fails.
		for (int i = 0; i < HOST.player().m_150109_().m_6643_(); i++)
			if (id.equals(LoreBooks.idOf(HOST.player().m_150109_().m_8020_(i)))) book = HOST.player().m_150109_().m_8020_(i);
		int total = LoreBooks.all().size();
		assertTrue(read(book).contains("Recorded in your journal: A Hunter's Ledger (1 of " + total + ")"));
		assertTrue(HOST.run("/lore").get(0).matches("Lore books read by Dev.*: 1 of " + total));
	}

	/** Job 33: a boss the player kills drops its book (the boss chance is 1.0) through its loot table's roll. */
	@Test
	void bossDropsItsBook() {
		HOST.run("/lore reset Dev");
		String spawned = HOST.run("spawn shadowslave:barrow_king").get(0);
		ServerPlayer p = HOST.player();
		// The spawn reply carries the entity number after "#". For example, "... #42 ..." gives
		// 42.
		LivingEntity king = (LivingEntity) p.m_284548_().m_6815_(Integer.parseInt(spawned.replaceAll(".*#(\\d+).*", "$1")));
		// The hit far exceeds any health, so one blow kills the king as the player's kill.
		king.m_6469_(p.m_269291_().m_269075_(p), 1.0e6f);
		ResourceLocation book = new ResourceLocation("shadowslave", "boss/barrow_king");
		// Exactly one copy of the boss book must lie within 2 blocks of the king.
		assertEquals(1, p.m_284548_().m_6443_(ItemEntity.class, king.m_20191_().m_82400_(2), i -> book.equals(LoreBooks.idOf(i.m_32055_()))).size());
	}

	/** A book counts once; a madness book adds madness on every reading; an unknown id is refused. */
	@Test
	void rereadingAndMadnessBooks() {
		HOST.run("/lore reset Dev");
		HOST.run("/ss madness Dev set 0");
		ItemStack still = LoreBooks.stack(LoreBooks.get(new ResourceLocation("shadowslave", "white_shallows/still_water")));
		assertTrue(read(still).stream().anyMatch(l -> l.startsWith("Recorded in your journal: Still Water")));
		// The second reading is not recorded again but still adds madness. /madness below equals
		// twice the book's value, so Still Water adds 3 per reading: 6 after two.
		assertEquals(List.of("Madness: 6"), read(still));
		assertEquals(List.of("Madness: " + 2 * LoreBooks.madness(LoreBooks.idOf(still))), HOST.run("/madness"));
		assertEquals(List.of("No lore book with the id shadowslave:nope."), HOST.run("/lore give Dev shadowslave:nope"));
		// Madness goes back to 0 for later tests.
		HOST.run("/ss madness Dev set 0");
	}
}
