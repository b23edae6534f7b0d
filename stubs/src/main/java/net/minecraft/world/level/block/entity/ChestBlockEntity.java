// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

// A chest's 27 slots.
public class ChestBlockEntity extends RandomizableContainerBlockEntity {
    private NonNullList<ItemStack> items = NonNullList.m_122780_(27, ItemStack.f_41583_);

    public ChestBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.f_58918_, pos, state); }

    @Override public int m_6643_() { return 27; } // getContainerSize
    @Override protected NonNullList<ItemStack> m_7086_() { return items; }
    @Override protected void m_6520_(NonNullList<ItemStack> items) { this.items = items; }
    @Override protected Component m_6820_() { return Component.m_237115_("container.chest"); }
    @Override protected AbstractContainerMenu m_6555_(int id, Inventory inventory) { return ChestMenu.m_39237_(id, inventory, this); }
}
