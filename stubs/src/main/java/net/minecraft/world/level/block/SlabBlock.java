// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> f_56353_ = BlockStateProperties.f_61397_; // TYPE
    public static final BooleanProperty f_56354_ = BlockStateProperties.f_61362_; // WATERLOGGED
    private static final VoxelShape BOTTOM = Block.m_49796_(0, 0, 0, 16, 8, 16), TOP = Block.m_49796_(0, 8, 0, 16, 16, 16);
    public SlabBlock(BlockBehaviour.Properties properties) { super(properties); m_49959_(f_49792_.m_61090_().m_61124_(f_56353_, SlabType.BOTTOM).m_61124_(f_56354_, false)); }
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_56353_, f_56354_); }
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.m_61143_(f_56353_)) { case DOUBLE -> Shapes.m_83144_(); case TOP -> TOP; default -> BOTTOM; };
    }
    @Override protected boolean isFullCube(BlockState state) { return state.m_61143_(f_56353_) == SlabType.DOUBLE; }
}
