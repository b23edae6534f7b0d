// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.world.level.ItemLike;

public class RegisterColorHandlersEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
    public static class Block extends net.minecraftforge.client.event.RegisterColorHandlersEvent {
        private final BlockColors blockColors;
        public Block(BlockColors blockColors) { this.blockColors = blockColors; }
        public void register(BlockColor blockColor, net.minecraft.world.level.block.Block... blocks) { blockColors.m_92589_(blockColor, blocks); }
    }
    public static class Item extends net.minecraftforge.client.event.RegisterColorHandlersEvent {
        private final ItemColors itemColors;
        private final BlockColors blockColors;
        public Item(ItemColors itemColors, BlockColors blockColors) { this.itemColors = itemColors; this.blockColors = blockColors; }
        public void register(ItemColor itemColor, ItemLike... items) { itemColors.m_92689_(itemColor, items); }
    }
}
