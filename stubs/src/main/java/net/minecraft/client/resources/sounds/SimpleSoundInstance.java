// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance extends net.minecraft.client.resources.sounds.AbstractSoundInstance {
}
