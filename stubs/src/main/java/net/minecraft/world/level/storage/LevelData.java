// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;

// The world-wide state levels share: time, weather, spawn, difficulty and game rules.
public interface LevelData {
    long m_6793_(); // getGameTime
    long m_6792_(); // getDayTime
    boolean m_6534_(); // isRaining
    boolean m_6533_(); // isThundering
    Difficulty m_5472_(); // getDifficulty
    GameRules m_5470_(); // getGameRules
}
