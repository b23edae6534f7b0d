// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {

    public enum Attenuation {
        NONE;
    }
}
