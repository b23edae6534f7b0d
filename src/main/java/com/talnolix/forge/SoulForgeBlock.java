/*
 * Block that gives each Soul Forge its block entity, opens that entity's menu on the server when
 * right-clicked, and empties its container into the world when the block is replaced by a
 * different one.
 */
package com.talnolix.forge;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

//The Soul Forge placeable station. Right-clicking it opens its block entity's menu
//via NetworkHooks; its contents drop when the block is removed.
public class SoulForgeBlock extends BaseEntityBlock {

    public SoulForgeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // BaseEntityBlock defaults to an invisible render shape, so MODEL is needed for the block
        // model to show.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // The new block entity starts with all 23 slots empty.
        return new SoulForgeBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        // The client only reports success; the server decides whether to open the menu.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        // If the position holds no SoulForgeBlockEntity, nothing opens but the click is still
        // consumed.
        if (player instanceof ServerPlayer serverPlayer
                && level.m_7702_(pos) instanceof SoulForgeBlockEntity forge) {
            // The position is passed along as extra data for the client side of the menu.
            NetworkHooks.openScreen(serverPlayer, forge, pos);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Skipped when the new state is the same block, so a state change alone neither drops
        // items nor removes the block entity.
        if (!state.m_60713_(newState.m_60734_())) {
            if (level.m_7702_(pos) instanceof SoulForgeBlockEntity forge) {
                Containers.m_19002_(level, pos, forge.items());
                // Cleared after dropping, so the same stacks cannot drop a second time.
                forge.items().m_6211_();
            }
            // The super call stays inside the check, so the block entity is removed only when the
            // block itself changes.
            super.m_6810_(state, level, pos, newState, moving);
        }
    }
}
