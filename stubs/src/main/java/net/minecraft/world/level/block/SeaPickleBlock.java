// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class SeaPickleBlock extends BushBlock {
    public static final IntegerProperty f_56074_ = BlockStateProperties.f_61417_; // PICKLES
    public SeaPickleBlock(BlockBehaviour.Properties properties) { super(properties); }
    /**
     * Only pickles is defined; Minecraft's sea pickle also has waterlogged.
     */
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_56074_); }
}
