// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
    net.minecraft.resources.ResourceLocation m_7904_(); // getLocation

    public enum Attenuation {
        NONE, LINEAR;
    }
}
