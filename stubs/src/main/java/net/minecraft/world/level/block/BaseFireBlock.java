// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseFireBlock extends Block {
    protected BaseFireBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) { super(properties); }
    @Override protected boolean isFullCube(BlockState state) { return false; }
    // Fire for the spot: soul fire over soul sand or soul soil, else plain fire.
    public static BlockState m_49245_(BlockGetter level, BlockPos pos) { // getState
        BlockState below = level.m_8055_(pos.m_7495_());
        // Minecraft tests the soul fire base blocks tag, not these two blocks.
        return (below.m_60713_(Blocks.f_50135_) || below.m_60713_(Blocks.f_50136_) ? Blocks.f_50084_ : Blocks.f_50083_).m_49966_();
    }
}
