// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long m_7328_(); // getSeed
}
