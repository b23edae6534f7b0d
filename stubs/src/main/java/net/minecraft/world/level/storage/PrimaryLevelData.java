// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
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

    // level.dat: the kept time and weather, written at the server's stop and read back at the next start.
    public void save(java.io.File file) throws java.io.IOException {
        // Only time and weather are written; Minecraft's level.dat also keeps spawn, difficulty,
        // game rules and more.
        CompoundTag t = new CompoundTag(), root = new CompoundTag();
        t.m_128356_("Time", gameTime); t.m_128356_("DayTime", dayTime); t.m_128379_("raining", raining); t.m_128379_("thundering", thundering);
        t.m_128405_("clearWeatherTime", clearWeatherTime); t.m_128405_("rainTime", rainTime); t.m_128405_("thunderTime", thunderTime);
        root.m_128365_("Data", t);
        NbtIo.m_128944_(root, file);
    }
    public void load(java.io.File file) throws java.io.IOException {
        if (!file.isFile()) return;
        CompoundTag t = NbtIo.m_128937_(file).m_128469_("Data");
        gameTime = t.m_128454_("Time"); dayTime = t.m_128454_("DayTime"); raining = t.m_128471_("raining"); thundering = t.m_128471_("thundering");
        clearWeatherTime = t.m_128451_("clearWeatherTime"); rainTime = t.m_128451_("rainTime"); thunderTime = t.m_128451_("thunderTime");
    }
}
