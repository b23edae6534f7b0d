// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.level;

import net.minecraft.server.level.ServerLevel;

/** All players slept: the day time will be set to the new time (never below the minimum). */
public class SleepFinishedTimeEvent extends LevelEvent {
    private long newTime;
    private final long minTime;
    public SleepFinishedTimeEvent(ServerLevel level, long newTime, long minTime) { super(level); this.newTime = newTime; this.minTime = minTime; }
    public long getNewTime() { return newTime; }
    public boolean setTimeAddition(long newTimeIn) {
        if (minTime > newTimeIn) return false;
        newTime = newTimeIn;
        return true;
    }
}
