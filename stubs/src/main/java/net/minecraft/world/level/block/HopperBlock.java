// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class HopperBlock extends BaseEntityBlock {
    public HopperBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) { super(properties); }
    @Override protected boolean isFullCube(BlockState state) { return false; }
    /**
     * Minecraft makes a hopper block entity here.
     */
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return null; } // the stand-in keeps no hopper contents
}
