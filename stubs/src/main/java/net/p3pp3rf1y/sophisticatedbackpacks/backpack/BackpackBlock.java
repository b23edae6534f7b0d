// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A placed backpack: its block entity holds the backpack, which drops when the block goes. */
public class BackpackBlock extends net.minecraft.world.level.block.Block implements net.minecraft.world.level.block.EntityBlock {
    public BackpackBlock(float explosionResistance) { super(BlockBehaviour.Properties.m_284310_().m_60913_(0.8F, explosionResistance)); }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new BackpackBlockEntity(pos, state); } // newBlockEntity

    /** onRemove: the backpack (with what it holds) drops where it stood. */
    @Override public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof BackpackBlockEntity be && !be.getBackpackWrapper().getBackpack().m_41619_())
            level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, be.getBackpackWrapper().getBackpack().m_41777_()));
        super.m_6810_(state, level, pos, newState, moving);
    }
}
