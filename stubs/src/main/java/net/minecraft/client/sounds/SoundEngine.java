// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.sounds;

/** The sound engine: nothing is heard in the stand-in. */
public class SoundEngine {
}
