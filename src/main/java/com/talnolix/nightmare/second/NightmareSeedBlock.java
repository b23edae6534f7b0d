/*
 * Reads the block's tier property and uses it both to route a player's use of the block and to
 * vary its shapes and particles. On the server, a main-hand use goes to FirstGate for tier 1 and
 * SacredRoad for tier 5. Other tiers go to NightmareSeeds in the Dream Realm and to OverworldGates
 * anywhere else. The outline shape is the same for every tier, but tier 1 has no collision. The
 * number and kind of particles grow with tier.
 */
package com.talnolix.nightmare.second;

import com.talnolix.dream.DreamDimensions;
import com.talnolix.nightmare.FirstGate;
import com.talnolix.sacred.SacredRoad;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * The nightmare seed block, in five tiers. Tier 1 opens the First Gate, tier 5 the Sacred Road;
 * tiers 2 to 4 start a Second Nightmare inside the Dream Realm and open an overworld gate elsewhere.
 */
public class NightmareSeedBlock extends Block {

	/**
	 * Tiers range from 1 to 5, and the constructor makes 2 the default.
	 */
	public static final IntegerProperty TIER = IntegerProperty.m_61631_("tier", 1, 5);
	/**
	 * The box is in sixteenths of a block: 10 wide, centred, and 15 tall.
	 */
	private static final VoxelShape SHAPE = Block.m_49796_(3, 0, 3, 13, 15, 13);
	/**
	 * Dust particles in red-green-blue with size 1.2; crimson is used for tier 3 and gold for
	 * tiers 4 and 5.
	 */
	private static final DustParticleOptions CRIMSON = new DustParticleOptions(new Vector3f(0.85f, 0.1f, 0.15f), 1.2f);
	private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0f, 0.9f, 0.55f), 1.2f);

	public NightmareSeedBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// A seed placed without an explicit tier starts at tier 2.
		m_49959_(f_49792_.m_61090_().m_61124_(TIER, 2));
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		// The property has to be registered here before state lookups of TIER can work.
		builder.m_61104_(TIER);
	}

	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
			BlockHitResult hit) {
		// Off-hand uses pass, so one click runs the action only once, for the main hand.
		if (hand != InteractionHand.MAIN_HAND) {
			return InteractionResult.PASS;
		}
		// Only the server acts; on the client the method just returns a result.
		if (!level.m_5776_() && player instanceof ServerPlayer sp) {
			if (state.m_61143_(TIER) == 1) {
				FirstGate.use(sp, pos);
			} else if (state.m_61143_(TIER) == 5) {
				SacredRoad.useSeed(sp, pos);
			} else if (level.m_46472_() == DreamDimensions.DREAM_REALM) {
				NightmareSeeds.use(sp, pos);
			} else {
				OverworldGates.use(sp, pos);
			}
		}
		// This returns success on the client and consume on the server.
		return InteractionResult.m_19078_(level.m_5776_());
	}

	/** The outline shape: always the seed's box. */
	@Override
	public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return SHAPE;
	}

	/** The tier-1 seed can be walked through; every other tier collides with the seed's box. */
	@Override
	public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return state.m_61143_(TIER) == 1 ? Shapes.m_83040_() : SHAPE;
	}

	@Override
	public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
		int tier = state.m_61143_(TIER);
		// Emits 2 + tier particles, so 3 at tier 1 and 7 at tier 5. Each starts up to 1.5 blocks
		// off horizontally, and its velocity is 0.6 times its offset back toward the centre, so it
		// drifts inward.
		for (int i = 0; i < 2 + tier; i++) {
			double x = pos.m_123341_() + 0.5 + (random.m_188500_() - 0.5) * 3;
			double y = pos.m_123342_() + random.m_188500_() * 2.5;
			double z = pos.m_123343_() + 0.5 + (random.m_188500_() - 0.5) * 3;
			level.m_7106_(ParticleTypes.f_123760_, x, y, z, (pos.m_123341_() + 0.5 - x) * 0.6, (pos.m_123342_() + 0.5 - y) * 0.6,
					(pos.m_123343_() + 0.5 - z) * 0.6);
		}
		// Half of the ticks at tier 3 and above add one dust particle.
		if (tier >= 3 && random.m_188503_(2) == 0) {
			level.m_7106_(tier == 3 ? CRIMSON : GOLD, pos.m_123341_() + 0.5 + (random.m_188500_() - 0.5),
					pos.m_123342_() + 0.3 + random.m_188500_(), pos.m_123343_() + 0.5 + (random.m_188500_() - 0.5), 0, 0, 0);
		}
		if (tier == 1 && random.m_188503_(2) == 0) {
			// tier 1 gives off slowly rising particles around its base
			level.m_7106_(ParticleTypes.f_175821_, pos.m_123341_() + 0.5 + (random.m_188500_() - 0.5) * 1.5,
					pos.m_123342_() + 0.2, pos.m_123343_() + 0.5 + (random.m_188500_() - 0.5) * 1.5, 0, 0.08, 0);
		}
		// Tiers 1, 3, 4 and 5 add this every tick; tier 2 adds it on one tick in three.
		if (tier == 1 || tier >= 3 || random.m_188503_(3) == 0) {
			// a column of particles above the seed marks it from afar
			level.m_7106_(tier >= 4 ? ParticleTypes.f_123810_ : ParticleTypes.f_235898_,
					pos.m_123341_() + 0.5, pos.m_123342_() + 1.0 + random.m_188500_() * 4, pos.m_123343_() + 0.5,
					0, 0.05, 0);
		}
	}
}
