// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class DoublePlantBlock extends BushBlock {
    public static final EnumProperty<DoubleBlockHalf> f_52858_ = BlockStateProperties.f_61401_; // HALF
    public DoublePlantBlock(BlockBehaviour.Properties properties) { super(properties); m_49959_(f_49792_.m_61090_().m_61124_(f_52858_, DoubleBlockHalf.LOWER)); }
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_52858_); }
}
