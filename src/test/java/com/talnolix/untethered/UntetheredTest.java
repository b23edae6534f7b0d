package com.talnolix.untethered;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.aspect.Aspects;
import com.talnolix.nightmare.FirstGate;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 65-66: the Spell's offer refused, the patron's binding, its path and servant. */
class UntetheredTest {
	private static final Host HOST = Host.boot();

	private static SoulData data() { return SoulDataHelper.get(HOST.player()).orElseThrow(); }

	/** Job 65: an Aspirant at the first Gateway who refuses the Spell three times is bound to an Old God. */
	@Test
	void threeRefusalsBindAPatron() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss patron clear Dev");
		HOST.run("/ss rank set Dev aspirant");
		HOST.run("/spell refuse");
		assertNull(Untethered.patron(p), "away from the Gateway nothing counts");
		BlockPos gate = FirstGate.at(HOST.server());
		p.m_6021_(gate.m_123341_() + 0.5, gate.m_123342_(), gate.m_123343_() + 0.5);
		HOST.run("/spell refuse");
		HOST.run("/spell refuse");
		assertNull(Untethered.patron(p));
		HOST.run("/spell refuse");
		assertNotNull(Untethered.patron(p));
		assertEquals(Rank.SLEEPER, data().getRank());
		assertEquals(Untethered.pathAspect(Untethered.patron(p)), data().getAspect());
		HOST.run("/ss patron clear Dev");
		p.m_6021_(0, 64, 0);
	}

	/** Job 66: a patron's path aspect is granted, and its servant comes to /servant. */
	@Test
	void pathAspectAndServant() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss patron set Dev sun");
		assertEquals(Aspects.DAWNBEARER, data().getAspect());
		HOST.run("tick 40");
		assertNotNull(Servants.of(p));
		p.m_6021_(100, 64, 100);
		assertTrue(HOST.run("/servant").size() == 1);
		assertTrue(Servants.of(p).m_20280_(p) < 10 * 10);
		HOST.run("/ss patron clear Dev");
		HOST.run("tick 20");
		p.m_6021_(0, 64, 0);
	}

	/** Job 66: gear left in the servant's open gear chest at logout is worn by the servant summoned after login. */
	@Test
	void servantGearSurvivesLogoutWithChestOpen() {
		HOST.run("/ss patron set Dev sun");
		HOST.run("tick 40");
		Mob servant = Servants.of(HOST.player());
		HOST.player().m_6021_(servant.m_20185_() + 1, servant.m_20186_(), servant.m_20189_());
		HOST.run("sneak on");
		HOST.run("interact minecraft:blaze");
		HOST.run("sneak off");
		HOST.run("put 0 minecraft:iron_sword");
		HOST.run("leave Dev");
		HOST.run("join Dev");
		HOST.run("tick 40");
		assertEquals(Items.f_42383_, Servants.of(HOST.player()).m_6844_(EquipmentSlot.MAINHAND).m_41720_());
		HOST.run("/ss patron clear Dev");
		HOST.run("tick 20");
		HOST.player().m_6021_(0, 64, 0);
	}

	/** Job 66: the Weaver's path decoy (ability key 3) stands in the level beside its caster. */
	@Test
	void weaverDecoyStandsInTheLevel() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss patron set Dev weaver");
		HOST.run("/ss rank set Dev ascended");
		HOST.run("/ss essence fill Dev");
		HOST.run("key key.shadowslave.ability_3");
		List<ArmorStand> decoys = p.m_284548_().m_6443_(ArmorStand.class, p.m_20191_().m_82400_(3),
				s -> s.m_19880_().contains("shadowslave_decoy"));
		assertEquals(1, decoys.size());
		decoys.get(0).m_146870_();
		HOST.run("/ss patron clear Dev");
		HOST.run("tick 20");
	}
}
