// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.util.valueproviders.IntProvider;

public class DropExperienceBlock extends Block {
    private final IntProvider xpRange;
    public DropExperienceBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties, IntProvider xpRange) { super(properties); this.xpRange = xpRange; }
    // Its range, none with Silk Touch.
    @Override public int getExpDrop(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.LevelReader level, net.minecraft.util.RandomSource random,
                                    net.minecraft.core.BlockPos pos, int fortuneLevel, int silkTouchLevel) {
        return silkTouchLevel == 0 ? xpRange.m_214085_(random) : 0;
    }
}
