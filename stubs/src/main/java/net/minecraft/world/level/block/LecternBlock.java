// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class LecternBlock extends BaseEntityBlock {
    public static final DirectionProperty f_54465_ = HorizontalDirectionalBlock.f_54117_; // FACING
    public LecternBlock(BlockBehaviour.Properties properties) { super(properties); }
    /**
     * Only facing is defined; Minecraft's lectern also has powered and has-book.
     */
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_54465_); }
    @Override protected boolean isFullCube(BlockState state) { return false; }
    /**
     * Minecraft returns a lectern block entity instead of null.
     */
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return null; } // the stand-in keeps no lectern book
}
