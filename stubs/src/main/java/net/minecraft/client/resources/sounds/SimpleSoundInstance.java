// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends net.minecraft.client.resources.sounds.AbstractSoundInstance {
    public SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch, RandomSource random,
                               boolean looping, int delay, SoundInstance.Attenuation attenuation, double x, double y, double z, boolean relative) {
        // Random, delay, attenuation, position and relative are dropped here, unlike Minecraft,
        // which stores them on the instance.
        super(location, source);
        this.f_119573_ = volume; this.f_119574_ = pitch; this.f_119578_ = looping;
    }
    /** forUI(sound, pitch) */
    public static SimpleSoundInstance m_119752_(SoundEvent sound, float pitch) { return m_119755_(sound, pitch, 0.25F); }
    /** forUI(sound, pitch, volume) */
    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.m_11660_(), SoundSource.MASTER, volume, pitch, RandomSource.m_216327_(), false, 0,
                SoundInstance.Attenuation.NONE, 0.0D, 0.0D, 0.0D, true);
    }
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) { return m_119755_(sound, pitch, volume); }
}
