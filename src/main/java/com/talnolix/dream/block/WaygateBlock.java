/*
 * Passes any ServerPlayer inside the block, together with the block position, to
 * DreamTravel.onWaygate when m_5776_ is false, emits a slow rising particle on one outcome of
 * m_188503_(2), and answers false to every m_7357_ query.
 */
package com.talnolix.dream.block;

import com.talnolix.dream.DreamTravel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;

/** A waygate: a player standing in it is passed to {@link DreamTravel#onWaygate}. */
public class WaygateBlock extends Block {

    public WaygateBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (level.m_5776_()) return;
        // Unlike the gateway, the position is passed along, so onWaygate receives which waygate
        // was entered; it is reached on every call while the player stays inside.
        if (entity instanceof ServerPlayer sp) DreamTravel.onWaygate(sp, pos);
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (random.m_188503_(2) != 0) return;
        // One particle at a random point within the block cube, drifting up at 0.02.
        level.m_7106_(ParticleTypes.f_123810_,
                pos.m_123341_() + random.m_188500_(), pos.m_123342_() + random.m_188500_(),
                pos.m_123343_() + random.m_188500_(), 0, 0.02, 0);
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return false;
    }
}
