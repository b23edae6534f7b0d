// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class DoorBlock extends Block {
    public static final DirectionProperty f_52726_ = HorizontalDirectionalBlock.f_54117_; // FACING
    public static final EnumProperty<DoorHingeSide> f_52728_ = BlockStateProperties.f_61394_; // HINGE
    public static final EnumProperty<DoubleBlockHalf> f_52730_ = BlockStateProperties.f_61401_; // HALF
    public DoorBlock(BlockBehaviour.Properties properties) { super(properties); m_49959_(f_49792_.m_61090_().m_61124_(f_52730_, DoubleBlockHalf.LOWER)); }
    /**
     * Vanilla Minecraft's door also registers OPEN and POWERED, which this stub leaves out.
     */
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_52730_, f_52726_, f_52728_); }
    @Override protected boolean isFullCube(BlockState state) { return false; }
}
