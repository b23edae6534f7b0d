// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BarrelBlock extends BaseEntityBlock {
    public BarrelBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) { super(properties); }
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new BarrelBlockEntity(pos, state); }

    // use: a right click opens its container
    @Override
    public net.minecraft.world.InteractionResult m_6227_(BlockState state, net.minecraft.world.level.Level level, BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        if (level.f_46443_) return net.minecraft.world.InteractionResult.SUCCESS;
        // Unlike the game's barrel, opening it here adds to no statistic and angers no nearby
        // piglins.
        if (level.m_7702_(pos) instanceof net.minecraft.world.MenuProvider menu) player.m_5893_(menu);
        return net.minecraft.world.InteractionResult.CONSUME;
    }
}
