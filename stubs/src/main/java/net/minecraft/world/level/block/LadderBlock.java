// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class LadderBlock extends Block {
    public static final DirectionProperty f_54337_ = HorizontalDirectionalBlock.f_54117_; // FACING
    public LadderBlock(BlockBehaviour.Properties properties) { super(properties); }
    /**
     * Only facing is defined; Minecraft's ladder also has waterlogged.
     */
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_54337_); }
    @Override protected boolean isFullCube(BlockState state) { return false; }
}
