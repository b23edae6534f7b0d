// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class StairBlock extends Block {
    public static final DirectionProperty f_56841_ = HorizontalDirectionalBlock.f_54117_; // FACING
    public static final EnumProperty<Half> f_56842_ = BlockStateProperties.f_61402_; // HALF
    public static final EnumProperty<StairsShape> f_56843_ = BlockStateProperties.f_61398_; // SHAPE
    public static final BooleanProperty f_56844_ = BlockStateProperties.f_61362_; // WATERLOGGED
    public StairBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_56841_, Direction.NORTH).m_61124_(f_56842_, Half.BOTTOM).m_61124_(f_56843_, StairsShape.STRAIGHT).m_61124_(f_56844_, false));
    }
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_56841_, f_56842_, f_56843_, f_56844_); }
    @Override protected boolean isFullCube(BlockState state) { return false; }
}
