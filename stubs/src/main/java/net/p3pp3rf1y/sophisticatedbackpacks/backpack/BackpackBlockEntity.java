// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.p3pp3rf1y.sophisticatedbackpacks.api.IBackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.init.ModBlocks;

/** A placed backpack's block entity: it holds the backpack stack. */
public class BackpackBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    private IBackpackWrapper backpackWrapper;

    public BackpackBlockEntity(BlockPos pos, BlockState state) { super(ModBlocks.BACKPACK_TILE_TYPE.get(), pos, state); }

    /** The placed backpack (empty stack until one is set). */
    public IBackpackWrapper getBackpackWrapper() {
        if (backpackWrapper == null) backpackWrapper = new BackpackWrapper(ItemStack.f_41583_, 0, 0);
        return backpackWrapper;
    }
    /** Stand-in host: the backpack placed here. */
    public void setBackpack(ItemStack backpack) {
        BackpackItem item = (BackpackItem) backpack.m_41720_();
        backpackWrapper = new BackpackWrapper(backpack, item.getNumberOfSlots(), item.getNumberOfUpgradeSlots());
    }
}
