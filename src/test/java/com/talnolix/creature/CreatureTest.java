/*
 * Spawns starving hounds next to the player and checks the rank and class creatures get, spawning
 * at a forced rank, and research from kills and mastery. Tests find the hound just spawned by
 * scanning the level, so each one removes its hounds to keep later scans from picking them up.
 */
package com.talnolix.creature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;

class CreatureTest {
	private static final Host HOST = Host.boot();
	/**
	 * The hound's id, used as the key for research kills and levels.
	 */
	private static final ResourceLocation HOUND = new ResourceLocation("shadowslave", "starving_hound");

	@BeforeAll
	static void awayFromTheSpawnVillage() {
		// nightmare creatures are kept out of the warded spawn village once it stands
		HOST.player().m_6021_(300.5, 65, 300.5);
	}

	private static SoulData data() { return SoulDataHelper.get(HOST.player()).orElseThrow(); }

	/** The newest living hound beside the player. */
	private static Mob hound() {
		// Walks every entity and keeps the last living mob with a creature definition, so it
		// relies on the newest spawn coming last; it returns null when there is none.
		Mob last = null;
		for (Entity e : HOST.player().m_284548_().m_8583_())
			if (e instanceof Mob m && m.m_6084_() && Creatures.def(m) != null) last = m;
		return last;
	}

	/** Job 95: a creature joining gets its rank and class; an admin spawns one at a forced rank; day roster shown. */
	@Test
	void creaturesGetRankAndClass() {
		List<String> out = HOST.run("spawn shadowslave:starving_hound");
		assertTrue(out.get(0).startsWith("Spawned Starving Hound (Dormant Beast)"), out.toString());
		Mob dormant = hound();
		assertEquals(CreatureRank.DORMANT, Creatures.rankOf(dormant));
		HOST.run("/ss creature spawn shadowslave:starving_hound cursed");
		Mob cursed = hound();
		assertEquals(CreatureRank.CURSED, Creatures.rankOf(cursed));
		assertTrue(cursed.m_21233_() > dormant.m_21233_());
		assertTrue(HOST.run("/ss creature day").get(0).startsWith("Hunting by day:"));
		// A pig has no creature definition, so a forced rank is refused.
		assertEquals(List.of("That entity is not a nightmare creature."), HOST.run("/ss creature spawn minecraft:pig cursed"));
		dormant.m_146870_();
		cursed.m_146870_();
	}

	/** Job 96: a kill counts as research; /ss research master gives mastery, which adds damage; reset clears. */
	@Test
	void researchFromKillsAndMastery() {
		ServerPlayer p = HOST.player();
		HOST.run("/ss research Dev reset");
		HOST.run("spawn shadowslave:starving_hound");
		Mob a = hound();
		// A 1000-point hit from the player kills the first hound and counts one research kill.
		a.m_6469_(p.m_269291_().m_269075_(p), 1000f);
		assertEquals(1, data().getResearchKills(HOUND));
		HOST.run("spawn shadowslave:starving_hound");
		Mob b = hound();
		// Health before and after a 4-point hit gives the plain damage; after mastery the same hit
		// must take more.
		float hp = b.m_21223_();
		b.m_6469_(p.m_269291_().m_269075_(p), 4f);
		float plain = hp - b.m_21223_();
		HOST.run("/ss research Dev master");
		assertEquals(Research.Level.MASTERED, Research.level(data(), HOUND));
		hp = b.m_21223_();
		b.f_19802_ = 0;
		b.m_6469_(p.m_269291_().m_269075_(p), 4f);
		assertTrue(hp - b.m_21223_() > plain, (hp - b.m_21223_()) + " vs " + plain);
		assertEquals(List.of("Use reveal, master or reset."), HOST.run("/ss research Dev bogus"));
		HOST.run("/ss research Dev reset");
		assertEquals(0, data().getResearchKills(HOUND));
		b.m_146870_();
	}
}
