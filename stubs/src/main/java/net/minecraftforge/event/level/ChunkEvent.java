// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.level;

public class ChunkEvent extends net.minecraftforge.event.level.LevelEvent {

    public static class Unload extends net.minecraftforge.event.level.ChunkEvent {
    }
}
