// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.items;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A menu slot over one place of an item handler (the container behind it is an empty one). */
public class SlotItemHandler extends net.minecraft.world.inventory.Slot {
    private final IItemHandler itemHandler;
    private final int index;

    public SlotItemHandler(IItemHandler itemHandler, int index, int xPosition, int yPosition) {
        super(new SimpleContainer(0), index, xPosition, yPosition);
        this.itemHandler = itemHandler; this.index = index;
    }

    @Override public ItemStack m_7993_() { return itemHandler.getStackInSlot(index); } // getItem
    @Override public void m_5852_(ItemStack stack) { ((IItemHandlerModifiable) itemHandler).setStackInSlot(index, stack); m_6654_(); } // set
    @Override public void m_6654_() { } // setChanged: the handler hears its own changes
    @Override public boolean m_5857_(ItemStack stack) { return !stack.m_41619_() && itemHandler.isItemValid(index, stack); } // mayPlace
    /**
     * Only the slot-wide limit is overridden, while Forge's SlotItemHandler also works out a
     * per-stack limit with a simulated insert.
     */
    @Override public int m_6641_() { return itemHandler.getSlotLimit(index); } // getMaxStackSize
    @Override public boolean m_8010_(Player player) { return !itemHandler.extractItem(index, 1, true).m_41619_(); } // mayPickup
    @Override public ItemStack m_6201_(int amount) { return itemHandler.extractItem(index, amount, false); } // remove
}
