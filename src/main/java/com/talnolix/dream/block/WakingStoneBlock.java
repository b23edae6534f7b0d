/*
 * A stone pillar whose main-hand use by a ServerPlayer reads that player's DreamState: with no
 * active trip it shows a grey cold message, on an active trip a plain use shows a gold hint, and
 * only a sneaking use calls DreamRealm.wake. It also emits an occasional particle from its top.
 */
package com.talnolix.dream.block;

import com.talnolix.dream.DreamRealm;
import com.talnolix.dream.DreamState;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The waking stone. While dreaming on an active trip, sneak-using it wakes the player;
 * a plain use only shows a hint.
 *
 * <p>Outside an active trip, using it shows a message that the stone is cold.
 */
public class WakingStoneBlock extends Block {

    /** A full-height stone pillar. */
    private static final VoxelShape SHAPE = Block.m_49796_(3.0, 0.0, 3.0, 13.0, 16.0, 13.0);

    public WakingStoneBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        // This guard comes before the hand check, so when m_5776_ is true even off-hand uses
        // return SUCCESS.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS; // main hand only

        // State is read on each use; active and trip must both be true, so an active dream that is
        // not a trip still gets the cold message.
        DreamState st = DreamState.get(sp);
        if (!st.active || !st.trip) {
            sp.m_5661_(Component.m_237115_("block.shadowslave.waking_stone.cold")
                    .m_130940_(ChatFormatting.GRAY), true);
            return InteractionResult.CONSUME;
        }

        // plain use only hints; sneak-use wakes
        if (!sp.m_6144_()) {
            sp.m_5661_(Component.m_237115_("block.shadowslave.waking_stone.hint")
                    .m_130940_(ChatFormatting.GOLD), true);
            return InteractionResult.CONSUME;
        }

        // No position or distance is re-checked; the tests above are the only gate before waking.
        DreamRealm.wake(sp);
        return InteractionResult.CONSUME;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Only one outcome of m_188503_(3) draws anything. For m_188500_ values from 0 to 1, the
        // spread (r - 0.5) * 0.5 stays within ±0.25 of the centre, inside the pillar's
        // 3-to-13-pixel span (±0.3125), and y = 1.05 sits just above its full height.
        if (random.m_188503_(3) != 0) return;
        level.m_7106_(ParticleTypes.f_123810_,
                pos.m_123341_() + 0.5 + (random.m_188500_() - 0.5) * 0.5,
                pos.m_123342_() + 1.05,
                pos.m_123343_() + 0.5 + (random.m_188500_() - 0.5) * 0.5,
                0, 0.03, 0);
    }
}
