// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A placed backpack. */
public class BackpackBlock extends net.minecraft.world.level.block.Block {
    public BackpackBlock(float explosionResistance) { super(BlockBehaviour.Properties.m_284310_().m_60913_(0.8F, explosionResistance)); }
}
