// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.sounds;

public enum SoundSource {
    AMBIENT, BLOCKS, HOSTILE, MASTER, MUSIC, NEUTRAL, PLAYERS, WEATHER;
}
