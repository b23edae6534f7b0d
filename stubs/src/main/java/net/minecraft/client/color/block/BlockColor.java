// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockColor {
    int m_92566_(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex); // getColor
}
