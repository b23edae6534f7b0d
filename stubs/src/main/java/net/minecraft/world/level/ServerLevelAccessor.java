// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level;

public interface ServerLevelAccessor extends LevelAccessor {
    net.minecraft.server.level.ServerLevel m_6018_(); // getLevel
}
