// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class LanternBlock extends Block {
    public static final BooleanProperty f_153459_ = BlockStateProperties.f_61435_; // HANGING
    public LanternBlock(BlockBehaviour.Properties properties) { super(properties); m_49959_(f_49792_.m_61090_().m_61124_(f_153459_, false)); }
    /**
     * Only hanging is defined; Minecraft's lantern also has waterlogged.
     */
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_153459_); }
    @Override protected boolean isFullCube(BlockState state) { return false; }
}
