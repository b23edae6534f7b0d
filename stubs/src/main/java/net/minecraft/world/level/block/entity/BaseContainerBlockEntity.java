// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseContainerBlockEntity extends BlockEntity implements net.minecraft.world.Container, net.minecraft.world.MenuProvider {
    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }
    protected abstract Component m_6820_(); // getDefaultName
    protected abstract AbstractContainerMenu m_6555_(int id, Inventory inventory); // createMenu
    public Component m_5446_() { return m_6820_(); } // getDisplayName
    /**
     * Minecraft gives null here when the container's lock refuses the player.
     */
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) { return m_6555_(id, inventory); } // createMenu
    // Usable while the block entity stands and the player is within 8 blocks of its centre.
    @Override public boolean m_6542_(Player player) {
        return !f_58859_ && f_58857_ != null && f_58857_.m_7702_(f_58858_) == this
                && player.m_20275_(f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5, f_58858_.m_123343_() + 0.5) <= 64.0;
    }
}
