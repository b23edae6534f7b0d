// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BarrelBlock extends BaseEntityBlock {
    public BarrelBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) { super(properties); }
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new BarrelBlockEntity(pos, state); }
}
