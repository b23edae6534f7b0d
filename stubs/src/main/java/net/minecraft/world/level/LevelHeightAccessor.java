// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int m_141928_(); // getHeight
    int m_141937_(); // getMinBuildHeight
    default int m_151558_() { return m_141937_() + m_141928_(); } // getMaxBuildHeight
    default boolean m_151570_(net.minecraft.core.BlockPos pos) { return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_(); } // isOutsideBuildHeight
}
