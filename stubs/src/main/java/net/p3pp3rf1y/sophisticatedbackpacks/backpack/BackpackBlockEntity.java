// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.p3pp3rf1y.sophisticatedbackpacks.api.IBackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.init.ModBlocks;

/** A placed backpack's block entity: it holds the backpack stack (saved with the block entity). */
public class BackpackBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    private IBackpackWrapper backpackWrapper;

    public BackpackBlockEntity(BlockPos pos, BlockState state) { super(ModBlocks.BACKPACK_TILE_TYPE.get(), pos, state); }

    /** The placed backpack (empty stack until one is set). */
    public IBackpackWrapper getBackpackWrapper() {
        if (backpackWrapper == null) backpackWrapper = new BackpackWrapper(ItemStack.f_41583_, 0, 0);
        return backpackWrapper;
    }
    /** The backpack placed here. */
    public void setBackpack(ItemStack backpack) {
        backpackWrapper = backpack.getCapability(net.p3pp3rf1y.sophisticatedbackpacks.api.CapabilityBackpackWrapper.BACKPACK_WRAPPER_CAPABILITY).resolve().orElse(null);
        m_6596_();
    }

    @Override protected void m_183515_(CompoundTag tag) { // saveAdditional
        super.m_183515_(tag);
        if (!getBackpackWrapper().getBackpack().m_41619_()) tag.m_128365_("backpackData", getBackpackWrapper().getBackpack().m_41739_(new CompoundTag()));
    }
    @Override public void m_142466_(CompoundTag tag) { // load
        super.m_142466_(tag);
        if (tag.m_128425_("backpackData", 10)) setBackpack(ItemStack.m_41712_(tag.m_128469_("backpackData")));
    }
}
