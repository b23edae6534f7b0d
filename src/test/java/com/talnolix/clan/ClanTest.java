/*
 * Drives Clan Valor's joining and leaving, hunts, memory writs and market listings through the
 * shared host: chat commands go through HOST.run and hunt actions go out as network packets. Every
 * test acts on the same player and soul data, so besideValor first moves the player next to
 * Valor's Quartermaster, and tests put origin, reputation and the leave cooldown back when they
 * finish so later tests start clean.
 */
package com.talnolix.clan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.TalnoLix;
import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.entity.Quartermaster;
import com.talnolix.item.MemoryWritItem;
import com.talnolix.network.HuntActionPacket;
import com.talnolix.network.ModNetwork;
import com.talnolix.soul.Origin;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 61-63: clan halls and membership, hunts, writs and the market. */
class ClanTest {
	private static final Host HOST = Host.boot();
	private static final ResourceLocation VALOR = TalnoLix.id("valor");

	/**
	 * Looks up the soul data again on each call instead of keeping it, so it always reads the
	 * current host player; orElseThrow fails the test if the player has none.
	 */
	private static SoulData data() { return SoulDataHelper.get(HOST.player()).orElseThrow(); }

	/** Stands the player beside Clan Valor's Quartermaster (the hall is built once a player is near). */
	private static Quartermaster besideValor() {
		ServerPlayer p = HOST.player();
		// Waiting 40 ticks at spawn gives the hall time to build, because it only rises once a
		// player is near.
		p.m_6021_(0.5, -60, 0.5);   // the world spawn, on the ground
		HOST.run("tick 40");
		// The box reaches 200 blocks either way from spawn; orElseThrow fails the test if no Valor
		// Quartermaster was found in it.
		Quartermaster q = p.m_284548_().m_45976_(Quartermaster.class, new AABB(-200, -100, -200, 200, 400, 200)).stream()
				.filter(k -> VALOR.equals(k.getClan())).findFirst().orElseThrow();
		// Stands one block east of the Quartermaster, so commands that must be given at the hall
		// accept the player.
		p.m_6021_(q.m_20185_() + 1, q.m_20186_(), q.m_20189_());
		return q;
	}

	/** Job 61: a commoner with standing joins Clan Valor at its Quartermaster, then leaves. */
	@Test
	void joinAndLeaveAClan() {
		besideValor();
		data().setOrigin(Origin.COMMONER);
		// 299 is one point below the 300 that the next join needs.
		data().setReputation(VALOR, 299);
		HOST.run("/clan join " + VALOR);
		assertEquals(Origin.COMMONER, data().getOrigin(), "low standing is refused");
		data().setReputation(VALOR, 300);
		HOST.run("/clan join " + VALOR);
		assertEquals(Origin.LEGACY, data().getOrigin());
		assertEquals(VALOR, data().getClan());
		HOST.run("/clan leave confirm");
		assertEquals(Origin.COMMONER, data().getOrigin());
		assertNull(data().getClan());
		// Joining again straight after leaving is refused, so a leave cooldown holds.
		assertTrue(HOST.run("/clan join " + VALOR).get(0).startsWith("Clan Valor will not take you yet."));
		// Deleting the stored leave time and zeroing reputation lets later tests join Valor again.
		HOST.player().getPersistentData().m_128469_("PlayerPersisted").m_128473_("shadowslave_clan_left_at");
		data().setReputation(VALOR, 0);
	}

	/** Job 62: a hunt taken at the board is counted on kills and paid in marks and reputation. */
	@Test
	void huntAcceptKillClaim() {
		ServerPlayer p = HOST.player();
		besideValor();
		ModNetwork.sendToServer(new HuntActionPacket(HuntActionPacket.Action.ACCEPT, VALOR, 0));
		// An empty command only gives the server a turn to handle the queued packet.
		HOST.run(""); // the server handles it on its own turn
		assertNotNull(data().getHunt());
		var type = ForgeRegistries.ENTITY_TYPES.getValue(data().getHunt().target);
		long marks = Wallet.balance(p, Currency.MARKS);
		int rep = data().getReputation(VALOR);
		// Claiming before any kill leaves the hunt in place.
		ModNetwork.sendToServer(new HuntActionPacket(HuntActionPacket.Action.CLAIM, VALOR, 0));
		HOST.run("");
		assertNotNull(data().getHunt(), "an unfinished hunt is not paid");
		// Spawns the hunt's target type two blocks from the player and kills it with player damage
		// so the kill counts, stopping at 12 kills or when the hunt is complete.
		for (int i = 0; i < 12 && !data().getHunt().complete(); i++) {
			Entity e = type.m_20615_(p.m_284548_());
			e.m_6021_(p.m_20185_() + 2, p.m_20186_(), p.m_20189_());
			p.m_284548_().m_7967_(e);
			((LivingEntity) e).m_6469_(p.m_269291_().m_269075_(p), 1000f);
		}
		ModNetwork.sendToServer(new HuntActionPacket(HuntActionPacket.Action.CLAIM, VALOR, 0));
		HOST.run("");
		assertNull(data().getHunt());
		assertTrue(Wallet.balance(p, Currency.MARKS) > marks);
		assertTrue(data().getReputation(VALOR) > rep);
		data().setReputation(VALOR, 0);
	}

	/** Job 63: a writ grants its memory when used; a writ listed at the Quartermaster is withdrawn again. */
	@Test
	void writUseAndMarketListing() {
		ServerPlayer p = HOST.player();
		ResourceLocation mem = TalnoLix.id("barrow_crown");
		// Using the sealed writ is what records the memory as owned.
		p.m_21008_(InteractionHand.MAIN_HAND, MemoryWritItem.sealed(mem, 1, 1, 0, "Steve"));
		p.m_21205_().m_41682_(p.m_284548_(), p, InteractionHand.MAIN_HAND);
		assertNotNull(data().ownedMemory(mem));

		besideValor();
		p.m_21008_(InteractionHand.MAIN_HAND, MemoryWritItem.sealed(TalnoLix.id("azure_lance"), 1, 1, 0, "Steve"));
		// Listing it for 12 moves the writ out of the player's hand.
		HOST.run("/market list 12");
		assertTrue(p.m_21205_().m_41619_(), "the writ is taken into custody");
		assertEquals(java.util.List.of("You took back 1 writs."), HOST.run("/market withdraw"));
		assertTrue(p.m_150109_().m_216874_(s -> s.m_41720_() instanceof MemoryWritItem));
	}

	/** Jobs 61-62 rules: joining needs a commoner at the hall; a second hunt waits for the first. */
	@Test
	void joinAndHuntRefusals() {
		ServerPlayer p = HOST.player();
		data().setOrigin(Origin.COMMONER);
		data().setReputation(VALOR, 300);
		// At 500, 500 the player is well away from the hall; the empty run lets the server see the
		// move before the join is tried.
		p.m_6021_(500, 64, 500);
		HOST.run("");
		assertEquals(List.of("Speak to the quartermaster in the hall of Clan Valor to join."), HOST.run("/clan join " + VALOR));
		data().setOrigin(Origin.LEGACY);
		assertEquals(List.of("You were born into a clan. You cannot join another."), HOST.run("/clan join " + VALOR));
		data().setOrigin(Origin.COMMONER);
		data().setReputation(VALOR, 0);

		ModNetwork.sendToServer(new HuntActionPacket(HuntActionPacket.Action.ACCEPT, VALOR, 0));
		HOST.run("");
		assertNull(data().getHunt(), "hunts are taken at the Quartermaster");
		besideValor();
		ModNetwork.sendToServer(new HuntActionPacket(HuntActionPacket.Action.ACCEPT, VALOR, 0));
		HOST.run("");
		var first = data().getHunt();
		// A second accept, for board entry 1, is ignored while the first hunt is still open.
		ModNetwork.sendToServer(new HuntActionPacket(HuntActionPacket.Action.ACCEPT, VALOR, 1));
		HOST.run("");
		assertEquals(first, data().getHunt());
		ModNetwork.sendToServer(new HuntActionPacket(HuntActionPacket.Action.ABANDON, VALOR, 0));
		HOST.run("");
		assertNull(data().getHunt());
	}
}
