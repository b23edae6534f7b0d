// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;
    public BlockItem(Block block, Properties p) { super(p); this.block = block; }
    public Block m_40614_() { return block; }
    public Block getBlock() { return m_40614_(); }
    @Override public String m_5524_() { // the block's description id
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(block);
        return id == null ? "block.unregistered_sadface" : "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }
}
