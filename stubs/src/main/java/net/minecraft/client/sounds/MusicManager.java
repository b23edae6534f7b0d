// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.sounds;

/** Background music: none plays in the stand-in. */
public class MusicManager {
    /**
     * Empty here; Minecraft stops the current music track.
     */
    public void m_120186_() {} // stopPlaying
}
