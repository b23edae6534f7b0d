// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.sounds;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

/** Keeps which sounds are playing; nothing is heard. */
public class SoundManager {
    private final SoundEngine engine = new SoundEngine();
    private final Set<SoundInstance> playing = new LinkedHashSet<>();

    /** play: Forge's PlaySoundEvent may swap the sound or drop it (null). */
    public void m_120367_(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(engine, sound);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getSound() != null) playing.add(event.getSound());
    }
    public void play(SoundInstance sound) { m_120367_(sound); }
    public void m_120399_(SoundInstance sound) { playing.remove(sound); }                 // stop
    /**
     * Stays true until stopped; Minecraft drops finished sounds.
     */
    public boolean m_120403_(SoundInstance sound) { return playing.contains(sound); }    // isActive
}
