// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;

// The world's kept time, weather timers, spawn, difficulty and rules; every level of a server shares one.
public class PrimaryLevelData implements ServerLevelData {
    long gameTime, dayTime;
    boolean raining, thundering;
    int clearWeatherTime, rainTime, thunderTime;
    Difficulty difficulty = Difficulty.NORMAL;
    final GameRules gameRules = new GameRules();
    BlockPos spawn; // set when the world is created: on the overworld's surface at the origin

    @Override public long m_6793_() { return gameTime; }
    @Override public long m_6792_() { return dayTime; }
    @Override public boolean m_6534_() { return raining; }
    @Override public boolean m_6533_() { return thundering; }
    @Override public Difficulty m_5472_() { return difficulty; }
    @Override public GameRules m_5470_() { return gameRules; }
    @Override public int m_6558_() { return clearWeatherTime; }
    @Override public int m_6531_() { return rainTime; }
    @Override public int m_6530_() { return thunderTime; }
    public void m_6253_(long time) { gameTime = time; } // setGameTime
    public void m_6247_(long time) { dayTime = time; } // setDayTime
    public void m_5565_(boolean rain) { raining = rain; } // setRaining
    public void m_5557_(boolean thunder) { thundering = thunder; } // setThundering
    public void m_6393_(int ticks) { clearWeatherTime = ticks; } // setClearWeatherTime
    public void m_6399_(int ticks) { rainTime = ticks; } // setRainTime
    public void m_6398_(int ticks) { thunderTime = ticks; } // setThunderTime
    public BlockPos spawn() { return spawn; }
    public void spawn(BlockPos pos) { spawn = pos; }
}
