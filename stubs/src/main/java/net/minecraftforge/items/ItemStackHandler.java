// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.items;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** A plain list of stacks as an item handler. */
public class ItemStackHandler implements IItemHandlerModifiable {
    protected NonNullList<ItemStack> stacks;

    public ItemStackHandler() { this(1); }
    public ItemStackHandler(int size) { stacks = NonNullList.m_122780_(size, ItemStack.f_41583_); }
    public ItemStackHandler(NonNullList<ItemStack> stacks) { this.stacks = stacks; }

    @Override public int getSlots() { return stacks.size(); }
    /**
     * No method here range-checks the slot, so a bad index fails inside the list, where Forge's
     * handler throws its own RuntimeException naming the valid range.
     */
    @Override public ItemStack getStackInSlot(int slot) { return stacks.get(slot); }
    @Override public void setStackInSlot(int slot, ItemStack stack) { stacks.set(slot, stack); onContentsChanged(slot); }
    @Override public int getSlotLimit(int slot) { return 64; }
    @Override public boolean isItemValid(int slot, ItemStack stack) { return true; }
    protected int getStackLimit(int slot, ItemStack stack) { return Math.min(getSlotLimit(slot), stack.m_41741_()); }

    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_() || !isItemValid(slot, stack)) return stack;
        ItemStack existing = stacks.get(slot);
        int limit = getStackLimit(slot, stack);
        if (!existing.m_41619_()) {
            if (!ItemStack.m_150942_(stack, existing)) return stack;
            limit -= existing.m_41613_();
        }
        if (limit <= 0) return stack;
        boolean reachedLimit = stack.m_41613_() > limit;
        if (!simulate) {
            if (existing.m_41619_()) stacks.set(slot, reachedLimit ? stack.m_255036_(limit) : stack);
            else existing.m_41769_(reachedLimit ? limit : stack.m_41613_());
            onContentsChanged(slot);
        }
        return reachedLimit ? stack.m_255036_(stack.m_41613_() - limit) : ItemStack.f_41583_;
    }

    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount == 0) return ItemStack.f_41583_;
        ItemStack existing = stacks.get(slot);
        if (existing.m_41619_()) return ItemStack.f_41583_;
        int toExtract = Math.min(amount, existing.m_41741_());
        if (existing.m_41613_() <= toExtract) {
            if (!simulate) { stacks.set(slot, ItemStack.f_41583_); onContentsChanged(slot); return existing; }
            return existing.m_41777_();
        }
        if (!simulate) { stacks.set(slot, existing.m_255036_(existing.m_41613_() - toExtract)); onContentsChanged(slot); }
        return existing.m_255036_(toExtract);
    }

    protected void onContentsChanged(int slot) {}
}
