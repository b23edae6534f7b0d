package com.talnolix.rift.story;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolix.dream.DreamDimensions;
import com.talnolix.rift.RiftConfig;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 170-171: True Names and the story chapters of the Fractured Reliquary. */
class StoryNamesTest {
	private static final Host HOST = Host.boot();

	/** Job 170: an op grants a True Name; it is bound and its stat effect applies, and goes on reset. */
	@Test
	void grantedNameBindsAndAppliesItsEffect() {
		ServerPlayer p = HOST.player();
		double armor = p.m_21051_(Attributes.f_22284_).m_22135_();
		HOST.run("/riftbound name grant Dev ironbound");
		assertTrue(NameState.isBound(p, "ironbound"));
		HOST.run("tick 10");
		// ironbound adds 3 armour; the 0.01 margin absorbs floating-point error.
		assertEquals(armor + 3.0, p.m_21051_(Attributes.f_22284_).m_22135_(), 0.01);
		assertTrue(HOST.run("/riftbound name list").get(0).contains("1/"));
		HOST.run("/riftbound name reset Dev");
		// Another wait so the removed name's effect is gone before reading.
		HOST.run("tick 10");
		assertTrue(NameState.owned(p).isEmpty());
		assertEquals(armor, p.m_21051_(Attributes.f_22284_).m_22135_(), 0.01);
	}

	/** Job 170 rules: one name a player, names are server-unique, unknown/unowned names are refused. */
	@Test
	void namesAreUniqueAndOwnedOnly() {
		ServerPlayer p = HOST.player();
		// Starts with no names, since the host is shared with the other tests.
		HOST.run("/riftbound name reset Dev");
		assertEquals(0, NameState.owned(p).size());
		HOST.run("/riftbound name bind ironbound");
		// Binding needs ownership; an unowned name stays unbound.
		assertFalse(NameState.isBound(p, "ironbound"), "not owned");
		HOST.run("/riftbound name bind nosuchname");
		assertTrue(NameState.bound(p).isEmpty());
		TrueNameData.Name n = TrueNameData.byId("hivemind");
		// give returns the same Name when it is awarded and null when refused.
		assertSame(n, NameAwards.give(p, n, false));
		// Dev already holds a name, so a second award is refused.
		assertNull(NameAwards.award(p, "brood_hive", false), "at most one name");
		HOST.run("join Alex");
		ServerPlayer alex = HOST.server().m_6846_().m_11255_("Alex");
		// Names are unique on the server: Alex cannot take hivemind while Dev holds it.
		assertNull(NameAwards.give(alex, n, false), "taken by Dev");
		assertFalse(NameState.owns(alex, "hivemind"));
		HOST.run("/riftbound name reset Dev");
	}

	/** Job 171: entering a Rift region plays its prologue; killing its chapter boss there completes the chapter. */
	@Test
	void chapterPrologueAndBossCompletion() {
		ServerPlayer p = HOST.player();
		HOST.run("/riftbound story reset Dev");
		StoryChapters.Chapter c = StoryChapters.byRegion("ironfall_front");
		ServerLevel dream = HOST.server().m_129880_(DreamDimensions.DREAM_REALM);
		HOST.run("/ss dream region ironfall_front");   // its arrival, on its ground
		// Gives the region's prologue time to play before checking it was seen.
		HOST.run("tick 40");
		assertTrue(Story.seen(p, c));
		// The chapter names its boss, looked up under the ssriftbound namespace and spawned in the
		// dream level.
		LivingEntity boss = (LivingEntity) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("ssriftbound", c.boss())).m_20615_(dream);
		boss.m_6034_(p.m_20185_() + 3, p.m_20186_(), p.m_20189_());
		dream.m_7967_(boss);
		// Killed inside its region, so the chapter completes.
		boss.m_6074_();
		assertTrue(Story.done(p, c));
		assertEquals(1, Story.count(p));
		p.f_8941_.m_143473_(GameType.CREATIVE);
		p.m_8999_(HOST.server().m_129783_(), 0.5, -60, 0.5, 0, 0);   // the world spawn, on the ground
		p.f_8941_.m_143473_(GameType.SURVIVAL);
		HOST.run("/riftbound story reset Dev");
		HOST.run("/riftbound name reset Dev");
	}

	/** Job 171 rules: tier gates count completed chapters; grant fills only up to the tier; a boss away from its region counts nothing. */
	@Test
	void storyGatesAndTierGrants() {
		ServerPlayer p = HOST.player();
		HOST.run("/riftbound story reset Dev");
		RiftConfig.STORY_REQUIRE_THIRD.set(true);
		RiftConfig.STORY_REQUIRE_FOURTH.set(true);
		assertTrue(Story.blocks(p, 3, false));
		// Spawned in Dev's current level, away from the chapter's region, so the kill counts
		// nothing.
		LivingEntity boss = (LivingEntity) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("ssriftbound", "iron_marshal")).m_20615_(p.m_284548_());
		boss.m_6034_(p.m_20185_() + 2, p.m_20186_(), p.m_20189_());
		p.m_284548_().m_7967_(boss);
		boss.m_6074_();
		assertEquals(0, Story.count(p), "killed outside its region");
		// Granting up to tier 3 completes 10 chapters, enough for tier 3 but not tier 4.
		HOST.run("/riftbound story grant Dev 3");
		assertEquals(10, Story.count(p));
		assertFalse(Story.blocks(p, 3, false));
		assertTrue(Story.blocks(p, 4, false));
		HOST.run("/riftbound story complete");
		assertFalse(Story.blocks(p, 4, false));
		HOST.run("/riftbound story reset Dev");
	}
}
