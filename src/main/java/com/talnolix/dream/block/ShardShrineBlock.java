/*
 * A shrine whose block state carries a shard number, added in m_7926_ and defaulted to 0 in the
 * constructor. A main-hand use, when m_5776_ is false, passes that number and the block position
 * to ShoreShards.claim. It also has a fixed outline, particles falling from above it, and false
 * for every m_7357_ query.
 */
package com.talnolix.dream.block;

import com.talnolix.dream.ShoreShards;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A shrine holding one shard. Using it with the main hand passes the shard number and the
 * shrine's position to {@link ShoreShards#claim}.
 */
public class ShardShrineBlock extends Block {

    /**
     * Bounds 0 and 6 inclusive, so seven shard numbers; the value lives in each placed shrine's
     * own state.
     */
    public static final IntegerProperty SHARD =
            IntegerProperty.m_61631_("shard", 0, 6);

    /** A stubby column, fourteen pixels tall. */
    private static final VoxelShape SHAPE = Block.m_49796_(2.0, 0.0, 2.0, 14.0, 14.0, 14.0);

    public ShardShrineBlock(BlockBehaviour.Properties props) {
        super(props);
        // Setting SHARD here relies on m_7926_ having added SHARD to the state definition.
        m_49959_(f_49792_.m_61090_().m_61124_(SHARD, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(SHARD);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        // Off-hand uses stop here, so a click reaches claim through one hand only.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            // The number comes from the state: a shrine whose state has SHARD 3 calls claim(sp, 3,
            // pos).
            ShoreShards.claim(sp, state.m_61143_(SHARD), pos);
        }
        // CONSUME is returned even when the player is not a ServerPlayer and nothing was claimed.
        return InteractionResult.CONSUME;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        for (int i = 0; i < 3; i++) {
            // Three particles per call start 1.2 above the base and fall at 0.4; an m_188500_
            // value of 0.9 puts x at the centre plus (0.9 - 0.5) * 1.6 = 0.64, past the block's
            // edge.
            level.m_7106_(ParticleTypes.f_123809_,
                    pos.m_123341_() + 0.5 + (random.m_188500_() - 0.5) * 1.6,
                    pos.m_123342_() + 1.2 + random.m_188500_(),
                    pos.m_123343_() + 0.5 + (random.m_188500_() - 0.5) * 1.6,
                    0, -0.4, 0);
        }
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return false;
    }
}
