// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class WallSignBlock extends SignBlock {
    public static final DirectionProperty f_58064_ = HorizontalDirectionalBlock.f_54117_; // FACING
    public WallSignBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_58064_); }
}
