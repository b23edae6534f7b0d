// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class CampfireBlock extends BaseEntityBlock {
    public static final BooleanProperty f_51227_ = BlockStateProperties.f_61443_; // LIT
    public static final BooleanProperty f_51228_ = BlockStateProperties.f_61439_; // SIGNAL_FIRE
    public CampfireBlock(BlockBehaviour.Properties properties) { super(properties); m_49959_(f_49792_.m_61090_().m_61124_(f_51227_, true).m_61124_(f_51228_, false)); }
    /**
     * Vanilla Minecraft's campfire also registers WATERLOGGED and FACING, but this stub registers
     * only LIT and SIGNAL_FIRE.
     */
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_51227_, f_51228_); }
    @Override protected boolean isFullCube(BlockState state) { return false; }
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return null; } // the stand-in keeps no campfire contents
}
