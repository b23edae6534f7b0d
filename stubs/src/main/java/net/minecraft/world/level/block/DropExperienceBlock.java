// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.util.valueproviders.IntProvider;

public class DropExperienceBlock extends Block {
    private final IntProvider xpRange;
    public DropExperienceBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties, IntProvider xpRange) { super(properties); this.xpRange = xpRange; }
}
