// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.level;

public class LevelEvent extends net.minecraftforge.eventbus.api.Event {
}
