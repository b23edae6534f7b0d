// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.level;

public class SleepFinishedTimeEvent extends net.minecraftforge.event.level.LevelEvent {
}
