/*
 * Tests the Door in the Empty that leads into the Seventh Nightmare, and the rebirth of a
 * Godslayer, using Host commands and one packet sent from the client side. The door test sets the
 * rank, gives keys 1 through 7 and lights the gathering, then stands the player on the door's
 * block in the dream realm. The refusal test takes those conditions away one at a time. The
 * rebirth test first sends a RebirthKeepPacket naming the memory to keep and only then confirms.
 * The door tests return the player to the overworld when they finish.
 */
package com.talnolix.seventh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talnolix.TalnoLix;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.region.Regions;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.RebirthKeepPacket;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 76-77: the Seventh Nightmare's door, and rebirth. */
class SeventhRebirthTest {
	private static final Host HOST = Host.boot();

	/**
	 * The player's soul data on the server; orElseThrow fails the test if the player has none.
	 */
	private static SoulData data() { return SoulDataHelper.get(HOST.player()).orElseThrow(); }

	/** Job 76: a Divine with seven keys, lanterns lit, opens the Door in the Empty and is taken in. */
	@Test
	void doorOpensForADivineWithSevenKeys() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss rank set Dev divine");
		// One command per key, numbered 1 through 7, so the player holds all seven.
		for (int k = 1; k <= 7; k++) HOST.run("/ss keys Dev give " + k);
		HOST.run("/ss gathering light");
		BlockPos door = Regions.THE_EMPTY.door();
		// The 0.5 offsets centre the player on the door's block, which /door open requires.
		p.m_8999_(HOST.server().m_129880_(DreamDimensions.DREAM_REALM), door.m_123341_() + 0.5, door.m_123342_(), door.m_123343_() + 0.5, 0, 0);
		HOST.run("/door open");
		assertNotNull(SeventhNightmare.runOf(p));
		// Opening the door also moves the player into the nightmare's own dimension.
		assertEquals(SeventhNightmare.DIMENSION, p.m_9236_().m_46472_());
		HOST.run("/ss seventh stop");
		assertNull(SeventhNightmare.runOf(p));
		// Back to the overworld, so that later tests do not begin inside the dream realm.
		p.m_8999_(HOST.server().m_129783_(), 0, 64, 0, 0, 0);
	}

	/** Job 77: a Godslayer is reborn an Aspirant, keeping five memories, the chosen one among them. */
	@Test
	void rebirthKeepsTheChosenMemory() {
		ServerPlayer p = HOST.player();
		ResourceLocation kept = TalnoLix.id("ashen_spear");
		HOST.run("/ss rank set Dev godslayer");
		// Memories are cleared first so that exactly the seven given below are owned, more than
		// Rebirth.KEEP, and rebirth has to drop some of them.
		data().getMemories().clear();
		for (String m : List.of("ashen_spear", "azure_lance", "barrow_crown", "acid_carapace", "ashen_scale", "ashen_halberd", "blue_spider_lily"))
			HOST.run("/ss memory give Dev " + TalnoLix.id(m));
		// The packet marks only ashen_spear as kept. Its label is an empty literal and its last
		// list is left empty.
		ModNetwork.sendToServer(new RebirthKeepPacket(false,
				List.of(new RebirthKeepPacket.Row(kept.toString(), Component.m_237113_(""), 1, 1, true)), List.of()));
		HOST.run(""); // the server handles it on its own turn
		// The count is taken before confirming, so the check below sees exactly one more rebirth.
		int before = Rebirth.count(p);
		HOST.run("/rebirth confirm");
		assertEquals(before + 1, Rebirth.count(p));
		assertEquals(Rank.ASPIRANT, data().getRank());
		assertNotNull(data().ownedMemory(kept));
		// A kept memory may be in the owned list or in the vault, so the two sizes together must
		// equal KEEP.
		assertEquals(Rebirth.KEEP, data().getMemories().size() + data().getVault().size());
		// After rebirth the player is an Aspirant, so a second confirm is refused.
		assertEquals(List.of("Only a Godslayer can be reborn."), HOST.run("/rebirth confirm"));
	}

	/** Job 76 rules: the door needs its place, a Divine rank and all seven keys. */
	@Test
	void doorRefusals() {
		ServerPlayer p = HOST.player();
		// The overworld is far from the door, so the place check fails first, before rank or keys
		// are looked at.
		p.m_8999_(HOST.server().m_129783_(), 0, 64, 0, 0, 0);
		assertEquals(List.of("You must stand before the door in the Empty."), HOST.run("/door open"));
		HOST.run("/ss gathering light");
		BlockPos door = Regions.THE_EMPTY.door();
		p.m_8999_(HOST.server().m_129880_(DreamDimensions.DREAM_REALM), door.m_123341_() + 0.5, door.m_123342_(), door.m_123343_() + 0.5, 0, 0);
		HOST.run("/ss rank set Dev awakened");
		// Awakened is below Divine, so the rank refusal comes next, reporting a wait of 0 h.
		assertEquals(List.of("Dev is not yet Divine. (Wait: 0 h)"), HOST.run("/door open"));
		HOST.run("/ss rank set Dev divine");
		// With the rank now met, the keys are cleared so that only the key check can fail.
		HOST.run("/ss keys Dev clear");
		assertEquals(List.of("Dev does not hold all seven keys. (Wait: 0 h)"), HOST.run("/door open"));
		// None of the three refusals may have started a run.
		assertNull(SeventhNightmare.runOf(p));
		p.m_8999_(HOST.server().m_129783_(), 0, 64, 0, 0, 0);
	}
}
