// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.function.IntPredicate;

/** The movement keys read off the keyboard each tick, at the game's default keys: W, S, A, D, space and left shift. */
public class KeyboardInput extends Input {
    /**
     * Fixed keys: unlike Minecraft, rebinding a key in the options has no effect.
     */
    private static final int UP = key("w"), DOWN = key("s"), LEFT = key("a"), RIGHT = key("d"), JUMP = key("space"), SHIFT = key("left.shift");

    private final IntPredicate held;

    /** The keys the keyboard holds, while no screen is open (an open screen takes the keys). */
    public KeyboardInput() { this(code -> net.minecraft.client.Minecraft.m_91087_().f_91080_ == null && InputConstants.HELD.contains(code)); }
    /** The keys held as that test tells (the host's for a player with no client). */
    public KeyboardInput(IntPredicate held) { this.held = held; }

    private static int key(String name) { return InputConstants.m_84851_("key.keyboard." + name).m_84873_(); }

    /** tick: forward and strafe from the held keys (opposite keys cancel), slowed to 0.3 while crouching; jump and sneak. */
    public void tick(boolean slow) {
        boolean up = held.test(UP), down = held.test(DOWN), left = held.test(LEFT), right = held.test(RIGHT);
        forwardImpulse = up == down ? 0.0F : up ? 1.0F : -1.0F;
        leftImpulse = left == right ? 0.0F : left ? 1.0F : -1.0F;
        f_108572_ = held.test(JUMP);
        shiftKeyDown = held.test(SHIFT);
        if (slow) { leftImpulse *= 0.3F; forwardImpulse *= 0.3F; }
    }

    /** The key a movement key's name (forward, back, left, right, jump) stands for, or -1. */
    public static int keyOf(String name) {
        return switch (name) { case "forward" -> UP; case "back" -> DOWN; case "left" -> LEFT; case "right" -> RIGHT; case "jump" -> JUMP; default -> -1; };
    }
}
