// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.items;

public interface IItemHandlerModifiable extends IItemHandler {
    void setStackInSlot(int slot, net.minecraft.world.item.ItemStack stack);
}
