/*
 * Block entity holding a Soul Forge's 23-slot container, from grid slots to output slots. Edits
 * through the container are passed on to the block entity, so they are saved. Saving copies the
 * slots into a list for ContainerHelper, and loading copies them back from it. The menu it opens
 * receives this same container, so menu edits change the stored items directly.
 */
package com.talnolix.forge;

import com.talnolix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

//Backing store for a Soul Forge: a 23-slot container of grid (0-8), fuel (9),
//unforge (10) and output (11-22). It is the MenuProvider the block opens, and
//persists via the standard NonNullList save helpers.
public class SoulForgeBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * GRID is both the grid's slot count and the index right after it, so FUEL is 9, UNFORGE 10,
     * OUTPUT 11 and SIZE 11 + 12 = 23.
     */
    public static final int GRID = 9;
    public static final int FUEL = GRID;
    public static final int UNFORGE = GRID + 1;
    public static final int OUTPUT = GRID + 2;
    public static final int OUTPUT_SIZE = 12;
    public static final int SIZE = OUTPUT + OUTPUT_SIZE;

    /**
     * Anonymous subclass so that every change made through the container is also reported to the
     * block entity.
     */
    private final SimpleContainer items = new SimpleContainer(SIZE) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            SoulForgeBlockEntity.this.m_6596_();
        }
    };

    public SoulForgeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SOUL_FORGE.get(), pos, state);
    }

    public SimpleContainer items() {
        return items;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Copies each slot into a list of exactly SIZE, since the save helper works on a
        // NonNullList rather than the container.
        NonNullList<ItemStack> list = NonNullList.m_122780_(SIZE, ItemStack.f_41583_);
        for (int i = 0; i < SIZE; i++) {
            list.set(i, items.m_8020_(i));
        }
        ContainerHelper.m_18973_(tag, list);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // The list starts filled with empty stacks, so any slot absent from the tag loads as
        // empty.
        NonNullList<ItemStack> list = NonNullList.m_122780_(SIZE, ItemStack.f_41583_);
        ContainerHelper.m_18980_(tag, list);
        for (int i = 0; i < SIZE; i++) {
            // All 23 slots are overwritten, so leftover contents never survive a load.
            items.m_6836_(i, list.get(i));
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("block.shadowslave.soul_forge");
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        // The menu gets the live container instance, plus a level access built from this block
        // entity's level and position.
        return new SoulForgeMenu(id, inventory, items,
                ContainerLevelAccess.m_39289_(f_58857_, f_58858_));
    }
}
