/*
 * A block whose main-hand use runs the sacred road's shrine logic on the server side only, passing
 * along the item in the player's main hand; it also gives off ambient particles.
 */
package com.talnolix.sacred;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The shrine block of the sacred road. Using it with the main hand hands over to
 * {@link SacredRoad#useShrine}.
 */
public class SacredShrineBlock extends Block {

    public SacredShrineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Only the main hand counts, so a single click reaches useShrine at most once.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The client only returns a result; the road's stage and saved data are changed on the
        // server alone.
        if (!level.m_5776_() && player instanceof ServerPlayer sp)
            SacredRoad.useShrine(sp, pos, sp.m_21205_());
        // Gives success on the client, so the arm swings, and consume on the server.
        return InteractionResult.m_19078_(level.m_5776_());
    }

    /**
     * Ambient particles: two drifting down around the shrine, and sometimes one rising above it.
     */
    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Each particle starts up to one block either side of the centre, one to three blocks
        // above the shrine, moving down at 0.2.
        for (int i = 0; i < 2; i++) {
            level.m_7106_(ParticleTypes.f_123809_,
                    pos.m_123341_() + 0.5 + (random.m_188500_() - 0.5) * 2,
                    pos.m_123342_() + 1 + random.m_188500_() * 2,
                    pos.m_123343_() + 0.5 + (random.m_188500_() - 0.5) * 2, 0, -0.2, 0);
        }
        // One call in three, on average, adds the rising particle.
        if (random.m_188503_(3) == 0) {
            level.m_7106_(ParticleTypes.f_123810_,
                    pos.m_123341_() + 0.5, pos.m_123342_() + 1.2 + random.m_188500_() * 4,
                    pos.m_123343_() + 0.5,
                    0, 0.03, 0);
        }
    }
}
