package com.talnolix.sixth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.dream.DreamDimensions;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import standin.Host;

class SixthNightmareTest {
	private static final Host HOST = Host.boot();

	private static Rank rank() {
		return SoulDataHelper.get(HOST.player()).orElseThrow().getRank();
	}

	/** Job 40: ss sixth go sends a Sacred soul into Godfall; the waves come, and slaying the Last God makes it Divine. */
	@Test
	void godfallRunWonMakesDivine() {
		ServerPlayer sp = HOST.player();
		HOST.run("/ss rank set Dev sacred");
		// Removing failedAt clears any cooldown from an earlier failed run, so "go" is not
		// refused.
		SixthNightmare.record(sp).m_128473_("failedAt");
		assertEquals(List.of("You step into the Sixth Nightmare. A god is dying here."), HOST.run("/ss sixth go"));
		assertTrue(SixthNightmare.in(sp));
		// The first wave of the First Field is announced within 20 ticks of entering.
		assertTrue(HOST.run("tick 20").contains("the First Field: wave 1 of 3"));
		ServerLevel godfall = SixthNightmare.level(HOST.server());
		SixthNightmare.spawnGod(godfall); // as the run does after the third field's last wave
		// Searches 400 blocks around the player for a boss mob. get(0) fails the test if spawnGod
		// placed none.
		SixthMob god = godfall.m_6443_(SixthMob.class, new AABB(sp.m_20183_()).m_82400_(400), m -> m.kind().boss).get(0);
		god.m_6074_();
		assertEquals(Rank.DIVINE, rank());
		assertTrue(SixthNightmare.record(sp).m_128471_("cleared"));
		// The run closes on a later tick, not during the kill. So running() and the player's
		// dimension are checked only after one tick.
		HOST.run("tick 1");
		assertFalse(SixthNightmare.running());
		assertEquals(DreamDimensions.DREAM_REALM, sp.m_9236_().m_46472_());
	}

	/** Dying inside sends the soul out at half health; a failed run puts a cooldown on the next; below Sacred is too weak. */
	@Test
	void deathFailureAndEligibility() {
		ServerPlayer sp = HOST.player();
		HOST.run("/ss rank set Dev sacred");
		SixthNightmare.record(sp).m_128473_("failedAt");
		HOST.run("/ss sixth go");
		LivingDeathEvent death = new LivingDeathEvent(sp, sp.m_269291_().m_287172_());
		// post returns true, meaning the death is cancelled: the soul leaves the run alive.
		assertTrue(MinecraftForge.EVENT_BUS.post(death));
		HOST.run("tick 1");
		assertFalse(SixthNightmare.in(sp));
		// Exactly half of max health, compared as a float.
		assertEquals(sp.m_21233_() * 0.5f, sp.m_21223_());
		// Ending the run after that death records it as failed, which starts the cooldown.
		HOST.run("/ss sixth end");
		assertTrue(SixthNightmare.record(sp).m_128441_("failedAt"));
		assertFalse(SixthNightmare.eligible(sp, true));
		// The refusal from the call above reaches the output on the next host turn and names a
		// wait in minutes.
		assertTrue(HOST.run("").stream().anyMatch(l -> l.contains("minute")));
		SixthNightmare.record(sp).m_128473_("failedAt");
		assertTrue(SixthNightmare.eligible(sp, false));
		HOST.run("/ss rank set Dev supreme");
		// Eligibility depends on rank: the same soul passes as Sacred and fails as Supreme.
		assertFalse(SixthNightmare.eligible(sp, false));
	}
}
