// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.resources.sounds;

public abstract class AbstractSoundInstance implements net.minecraft.client.resources.sounds.SoundInstance {
}
