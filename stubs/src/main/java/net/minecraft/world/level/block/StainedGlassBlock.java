// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;

public class StainedGlassBlock extends Block {
    /**
     * The colour is ignored, unlike Minecraft, which keeps it.
     */
    public StainedGlassBlock(DyeColor color, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) { super(properties); }
}
