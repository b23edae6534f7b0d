// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.player;

/** The movement keys the local player holds this tick. */
public class Input {
    public float leftImpulse, forwardImpulse; // strafe (left +1, right -1) and forward (+1, back -1)
    public boolean f_108572_; // jumping
    public boolean shiftKeyDown;
}
