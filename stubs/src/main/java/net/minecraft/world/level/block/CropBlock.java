// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class CropBlock extends BushBlock {
    public static final IntegerProperty f_52244_ = IntegerProperty.m_61631_("age", 0, 7); // AGE
    public CropBlock(BlockBehaviour.Properties properties) { super(properties); m_49959_(f_49792_.m_61090_().m_61124_(f_52244_, 0)); }
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_52244_); }
    public int m_7419_() { return 7; } // getMaxAge
    /**
     * Always this property; Minecraft goes through the overridable getAgeProperty().
     */
    public BlockState m_52289_(int age) { return m_49966_().m_61124_(f_52244_, age); } // getStateForAge
}
