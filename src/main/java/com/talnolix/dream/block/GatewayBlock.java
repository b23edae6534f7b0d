/*
 * Hands any ServerPlayer inside the block to DreamRealm.onGatewayTouch when level.m_5776_() is
 * false, emits two drifting particles per m_214162_ call, and answers false to every m_7357_
 * query.
 */
package com.talnolix.dream.block;

import com.talnolix.dream.DreamRealm;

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

/**
 * The dream's way home. A player standing in it is handed to {@link DreamRealm#onGatewayTouch}.
 * The glow is particles.
 */
public class GatewayBlock extends Block {

    public GatewayBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (level.m_5776_()) return;
        // Other entities are ignored, and nothing here limits repeats, so onGatewayTouch is
        // reached on every call while the player stays inside.
        if (entity instanceof ServerPlayer sp) DreamRealm.onGatewayTouch(sp);
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Each particle sits at a random point offset from the block corner; an m_188500_ value of
        // 0.75 gives an x speed of (0.75 - 0.5) * 0.2 = 0.05 and an upward speed of 0.075.
        for (int i = 0; i < 2; i++) {
            double x = pos.m_123341_() + random.m_188500_();
            double y = pos.m_123342_() + random.m_188500_();
            double z = pos.m_123343_() + random.m_188500_();
            level.m_7106_(ParticleTypes.f_123789_, x, y, z,
                    (random.m_188500_() - 0.5) * 0.2,
                    random.m_188500_() * 0.1,
                    (random.m_188500_() - 0.5) * 0.2);
        }
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return false;
    }
}
