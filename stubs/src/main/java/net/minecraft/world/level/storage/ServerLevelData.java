// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.storage;

public interface ServerLevelData extends LevelData {
    int m_6558_(); // getClearWeatherTime
    int m_6531_(); // getRainTime
    int m_6530_(); // getThunderTime
}
