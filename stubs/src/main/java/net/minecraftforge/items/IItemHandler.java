// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

/** Slots of item stacks; simulate=true only reports what would happen. */
public interface IItemHandler {
    int getSlots();
    ItemStack getStackInSlot(int slot);
    /** Returns the remainder that did not fit. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);
    /** Returns what was (or would be) taken. */
    ItemStack extractItem(int slot, int amount, boolean simulate);
    int getSlotLimit(int slot);
    boolean isItemValid(int slot, ItemStack stack);
}
