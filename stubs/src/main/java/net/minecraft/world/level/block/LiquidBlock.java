// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

// A source block of a fluid (water, lava).
public class LiquidBlock extends Block {
    private final Fluid fluid;
    public LiquidBlock(Fluid fluid, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) { super(properties); this.fluid = fluid; }
    /**
     * Always the source state, unlike Minecraft, which varies it by LEVEL.
     */
    @Override public FluidState m_5888_(BlockState state) { return fluid.m_76145_(); }
}
