// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class WallSignBlock extends SignBlock {
    public static final DirectionProperty f_58064_ = HorizontalDirectionalBlock.f_54117_; // FACING
    public WallSignBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_58064_); }
    /** getStateForPlacement: hung on the clicked side face, facing away from it; none on a top or bottom face. */
    @Override public BlockState m_5573_(BlockPlaceContext ctx) {
        Direction face = ctx.m_43719_();
        // Unlike Minecraft, no other side is tried and the wall is not checked.
        return face.m_122434_() == Direction.Axis.Y ? null : m_49966_().m_61124_(f_58064_, face);
    }
}
