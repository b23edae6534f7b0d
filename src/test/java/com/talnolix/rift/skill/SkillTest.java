/*
 * Exercises skill trees through /riftbound skills commands run by the test host, checking results
 * with SkillState, SkillData and SkillActives. An op grant turns tree XP into levels and points.
 * Points bought as nodes change the player, and actives and Memory Craft depend on nodes bought
 * this way. The reset after each test wipes the player's skill state, so every test starts from
 * zero XP and can rely on exact point counts.
 */
package com.talnolix.rift.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.soul.SoulDataHelper;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 161-162: Riftbound skill trees, actives and Memory Craft, through /riftbound skills. */
class SkillTest {
	private static final Host HOST = Host.boot();

	@AfterEach
	void reset() {
		HOST.run("/riftbound skills reset Dev");
	}

	/** Job 161: op grants tree XP, the player spends a point on a node (its attribute applies) and respecs. */
	@Test
	void grantSpendAndRespec() {
		ServerPlayer p = HOST.player();
		SkillTree vessel = SkillData.get("vessel");
		List<String> out = HOST.run("/riftbound skills grant Dev vessel 400");
		// 400 XP in Vessel yields level 2 and 2 points; the list line at the end shows 580 XP as
		// the next threshold.
		assertTrue(out.contains("Vessel reached level 2. You gained 2 skill point(s)."), out.toString());
		assertEquals(2, SkillState.level(p, vessel));
		float base = p.m_21233_();
		assertEquals(List.of("Learned Sturdy Frame (1/5)."), HOST.run("/riftbound skills spend vessel sturdy_frame"));
		// The max health read into base rises by 2 for Sturdy Frame rank 1, and the respec must
		// take away exactly that.
		assertEquals(base + 2, p.m_21233_());
		assertEquals(1, SkillState.available(p, vessel));
		HOST.run("/riftbound skills respec vessel");
		assertEquals(base, p.m_21233_());
		assertEquals(0, SkillState.nodeLevel(p, "vessel", "sturdy_frame"));
		// Respec refunds the spent point but keeps the tree level, so both points are available
		// again.
		assertEquals(2, SkillState.available(p, vessel));
		assertTrue(HOST.run("/riftbound skills list").contains(" vessel: Vessel, level 2/20 (400/580 xp), 2 point(s) to spend"));
	}

	/** Job 161: purchases refused on prerequisites, tree level, points and unknown ids; reset wipes XP. */
	@Test
	void spendRefusals() {
		// Before any grant there are no points, so this refusal comes from the points check.
		assertEquals(List.of("Not enough points (needs 1)."), HOST.run("/riftbound skills spend vessel sturdy_frame"));
		HOST.run("/riftbound skills grant Dev vessel 400");
		// With 2 points now, fall_guard is refused on its prerequisite instead.
		assertEquals(List.of("Needs Sturdy Frame first."), HOST.run("/riftbound skills spend vessel fall_guard"));
		HOST.run("/riftbound skills spend vessel sturdy_frame");
		// Sturdy Frame is learned and a point is left, yet second_wind fails on tree level because
		// 400 XP only reaches level 2.
		assertEquals(List.of("Needs Vessel level 3."), HOST.run("/riftbound skills spend vessel second_wind"));
		assertEquals(List.of("There is no such skill."), HOST.run("/riftbound skills spend vessel nope"));
		assertEquals(List.of("No such tree: nope"), HOST.run("/riftbound skills info nope"));
		// A reset naming a tree wipes both that tree's XP and its node levels, as the two checks
		// below confirm.
		HOST.run("/riftbound skills reset Dev vessel");
		assertEquals(0, SkillState.xp(HOST.player(), SkillData.get("vessel")));
		assertEquals(0, SkillState.nodeLevel(HOST.player(), "vessel", "sturdy_frame"));
	}

	/** Job 162: an unlocked ACTIVE node is selected and used; it heals and then recharges. */
	@Test
	void activeSkillCastsThenRecharges() {
		ServerPlayer p = HOST.player();
		assertEquals(List.of("No active skills unlocked yet. Look for ACTIVE nodes in the skill trees."),
				HOST.run("/riftbound skills use"));
		// 700 XP gets past the level 3 that second_wind needs and pays for both nodes spent below.
		HOST.run("/riftbound skills grant Dev vessel 700");
		HOST.run("/riftbound skills spend vessel sturdy_frame");
		HOST.run("/riftbound skills spend vessel second_wind");
		assertEquals(List.of("Skill: Second Wind 1  (ready)"), HOST.run("/riftbound skills next"));
		// Health is lowered to 4 so the heal is observable.
		p.m_21153_(4);
		assertEquals(List.of("Second Wind"), HOST.run("/riftbound skills use"));
		assertTrue(p.m_21223_() > 4);
		// No ticks run after the cast, so the full 60-second recharge is still left and the next
		// use is refused with that figure.
		assertEquals(60, SkillActives.secondsLeft(p, "second_wind"));
		assertEquals(List.of("Second Wind is recharging: 60s"), HOST.run("/riftbound skills use"));
		// Health goes back to its maximum so the lowered value does not carry into other tests on
		// the same player.
		p.m_21153_(p.m_21233_());
	}

	/** Job 162: Memory Craft needs the Vaultkeeper node, then forges the held sword into a Memory. */
	@Test
	void memoryCraftNeedsVaultkeeper() {
		ServerPlayer p = HOST.player();
		// The held item is what the craft later reports forging as Iron Sword.
		p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
		// Without Vaultkeeper the craft is refused and the item stays held.
		assertEquals(List.of("Learn Vaultkeeper in the Forgewright tree to craft Memories without the Aspect."),
				HOST.run("/riftbound skills craft"));
		HOST.run("/riftbound skills grant Dev forgewright 4000");
		// The spend results are not checked; the craft succeeding below is the proof that
		// Vaultkeeper was learned.
		for (String n : List.of("temper", "reclaim", "vaultkeeper")) HOST.run("/riftbound skills spend forgewright " + n);
		// A forged Memory may land in the memories list or in the vault, so the count sums both.
		int before = SoulDataHelper.get(p).orElseThrow().getMemories().size() + SoulDataHelper.get(p).orElseThrow().getVault().size();
		assertTrue(HOST.run("/riftbound skills craft").contains("You forge Iron Sword into a Memory."));
		// The held stack is empty afterwards, so the sword was used up by the craft.
		assertTrue(p.m_21205_().m_41619_());
		assertEquals(before + 1, SoulDataHelper.get(p).orElseThrow().getMemories().size() + SoulDataHelper.get(p).orElseThrow().getVault().size());
	}
}
