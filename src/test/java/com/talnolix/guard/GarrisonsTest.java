package com.talnolix.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.entity.Guard;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import standin.Host;

class GarrisonsTest {
	private static final Host HOST = Host.boot();

	/** Stands the player on a stone floor at x, z and posts guards there with /ss guards post. */
	private static List<String> postAt(int x, int z) {
		ServerLevel level = HOST.server().m_129783_();
		for (int dx = -8; dx <= 8; dx++)
			for (int dz = -8; dz <= 8; dz++) level.m_46597_(new BlockPos(x + dx, 64, z + dz), Blocks.f_50069_.m_49966_());
		HOST.player().m_7678_(x + 0.5, 65, z + 0.5, 0, 0);
		return HOST.run("/ss guards post");
	}

	private static String postLine(List<String> lines, String at) {
		return lines.stream().filter(l -> l.startsWith("post " + at + ":")).findFirst().orElseThrow();
	}

	/** Job 28: ss guards post raises a full garrison, and ss guards counts it against the quotas. */
	@Test
	void postRaisesFullGarrison() {
		// A full garrison is 2 + 1 + 1 + 1 + 1 = 6 guards; each test posts at its own spot so the
		// counts never mix.
		assertEquals(List.of("Posted guards at 300, 65, 300."), postAt(300, 300));
		assertEquals("post 300, 65, 300: 2/2 Awakened, 1/1 Ascended, 1/1 Transcendent, 1/1 Supreme, 1/1 Sacred",
				postLine(HOST.run("/ss guards"), "300, 65, 300"));
	}

	/** A fallen guard is not replaced at once: the gap arms a timer, and the post is refilled once it runs out. */
	@Test
	void fallenGuardReturnsAfterRespawnDelay() {
		postAt(-300, -300);
		ServerLevel level = HOST.server().m_129783_();
		BlockPos post = new BlockPos(-300, 65, -300);
		// Rank index 4 is the Sacred guard, the fifth quota in the list.
		level.m_6443_(Guard.class, new AABB(post).m_82400_(48), g -> post.equals(g.post()) && g.rankIndex() == 4).get(0).m_146870_();
		// 200 ticks fall within the delay, so the gap stays open.
		HOST.run("tick 200");
		assertTrue(postLine(HOST.run("/ss guards"), "-300, 65, -300").endsWith("0/1 Sacred"));
		PrimaryLevelData data = (PrimaryLevelData) level.m_6106_();
		// Moves the clock on by 20 × 60 × 60 = 72,000 ticks, an hour at 20 ticks a second, past
		// the respawn delay.
		data.m_6253_(data.m_6793_() + 20 * 60 * 60);
		HOST.run("tick 200");
		assertTrue(postLine(HOST.run("/ss guards"), "-300, 65, -300").endsWith("1/1 Sacred"));
	}
}
