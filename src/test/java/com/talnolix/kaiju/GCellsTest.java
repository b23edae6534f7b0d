package com.talnolix.kaiju;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.entity.GMutant;
import com.talnolix.registry.ModItems;
import java.util.List;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import standin.Host;

class GCellsTest {
	/**
	 * Every test in the class shares this one booted host, so mobs, inventory and other world
	 * state carry over between tests.
	 */
	private static final Host HOST = Host.boot();

	/** The player uses the vial in hand on the target, as the host's interactLivingEntity does. */
	private static InteractionResult dose(ItemStack vial, LivingEntity target) {
		HOST.player().m_21008_(InteractionHand.MAIN_HAND, vial);
		return vial.m_41720_().m_6880_(vial, HOST.player(), target, InteractionHand.MAIN_HAND);
	}

	private static Mob spawn(EntityType<? extends Mob> type) {
		Mob mob = type.m_20615_(HOST.player().m_284548_());
		mob.m_7678_(HOST.player().m_20185_() + 3, HOST.player().m_20186_(), HOST.player().m_20189_(), 0, 0);
		HOST.player().m_284548_().m_7967_(mob);
		return mob;
	}

	private static List<GMutant> mutants() {
		return HOST.player().m_284548_().m_6443_(GMutant.class, new AABB(HOST.player().m_20183_()).m_82400_(16), LivingEntity::m_6084_);
	}

	/** Job 31: a KG cell vial used on a mob infects it; after incubation it turns into a G-Mutant of that strain. */
	@Test
	void vialInfectsAndTheMobTurns() {
		HOST.player().m_6021_(3000.5, -56, 3000.5); // away from the spawn village, which turns hostile spawns away
		// Mutants left inside the 16-block box by earlier runs would otherwise be counted in the
		// single-mutant check below.
		mutants().forEach(GMutant::m_146870_);
		Mob zombie = spawn(EntityType.f_20501_);
		// The vial starts with two, so the count of 1 afterwards shows the dose spent exactly one.
		ItemStack vial = new ItemStack(ModItems.KG_CELL.get(), 2);
		assertEquals(InteractionResult.CONSUME, dose(vial, zombie));
		assertTrue(GCells.infected(zombie));
		assertEquals(1, vial.m_41613_());
		// 201 ticks lets the incubation run out. After that the zombie must be gone, with exactly
		// one mutant in its place.
		HOST.run("tick 201");
		assertTrue(zombie.m_213877_());
		List<GMutant> turned = mutants();
		assertEquals(1, turned.size());
		assertEquals(CellStrain.KG, turned.get(0).strain());
	}

	/** The cells refuse players, mutants and mobs already carrying cells, and keep the vial. */
	@Test
	void cellsRefuseWhatTheyCannotTake() {
		ItemStack vial = new ItemStack(ModItems.G_CELL.get());
		Mob pig = spawn(EntityType.f_20510_);
		// The first dose infects the pig without spending the vial whose count is checked at the
		// end.
		dose(vial.m_41777_(), pig);
		assertEquals(InteractionResult.FAIL, dose(vial, pig));
		// An empty command returns the refusal message that the failed dose produced.
		List<String> out = HOST.run("");
		assertTrue(out.contains("This creature already carries cells."), out.toString());
		assertEquals(InteractionResult.FAIL, dose(vial, HOST.player()));
		assertTrue(HOST.run("").contains("The cells will not take to this."));
		// A freshly made mutant must itself be refused.
		assertFalse(GCells.canInfect(GCells.mutate(HOST.player().m_284548_(), spawn(EntityType.f_20501_))));
		// Neither refusal spent the single vial.
		assertEquals(1, vial.m_41613_());
	}
}
