// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.player;

/** The movement keys the local player holds this tick. */
public class Input {
    public boolean f_108572_; // jumping
}
