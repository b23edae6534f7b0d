// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class BedBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<BedPart> f_49440_ = BlockStateProperties.f_61391_; // PART
    public BedBlock(BlockBehaviour.Properties properties) { super(properties); m_49959_(f_49792_.m_61090_().m_61124_(f_49440_, BedPart.FOOT)); }
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_54117_, f_49440_); }
    @Override protected boolean isFullCube(BlockState state) { return false; }
}
