// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

/** Fired when a sound is about to play; a null sound plays nothing. */
public class PlaySoundEvent extends net.minecraftforge.eventbus.api.Event {
    private final SoundEngine engine;
    private final SoundInstance originalSound;
    private SoundInstance sound;

    public PlaySoundEvent(SoundEngine engine, SoundInstance sound) { this.engine = engine; this.originalSound = this.sound = sound; }
    public SoundEngine getEngine() { return engine; }
    public SoundInstance getOriginalSound() { return originalSound; }
    public SoundInstance getSound() { return sound; }
    public void setSound(SoundInstance sound) { this.sound = sound; }
}
