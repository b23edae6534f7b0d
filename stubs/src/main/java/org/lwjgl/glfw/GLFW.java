// Stand-in for LWJGL's GLFW: only the members this mod calls.
package org.lwjgl.glfw;

import com.mojang.blaze3d.platform.InputConstants;

/** GLFW's key codes and modifier bits; input is read from the host's held keys and mouse buttons. */
public final class GLFW {
    public static final int GLFW_PRESS = 1;
    public static final int GLFW_MOD_SHIFT = 1, GLFW_MOD_CONTROL = 2, GLFW_MOD_ALT = 4;
    public static final int GLFW_KEY_1 = 49;
    public static final int GLFW_KEY_C = 67, GLFW_KEY_F = 70, GLFW_KEY_G = 71, GLFW_KEY_H = 72, GLFW_KEY_K = 75,
            GLFW_KEY_Q = 81, GLFW_KEY_R = 82, GLFW_KEY_T = 84, GLFW_KEY_V = 86, GLFW_KEY_Y = 89;
    public static final int GLFW_KEY_ESCAPE = 256, GLFW_KEY_ENTER = 257, GLFW_KEY_KP_ENTER = 335;
    public static final int GLFW_KEY_LEFT_SHIFT = 340, GLFW_KEY_LEFT_CONTROL = 341, GLFW_KEY_LEFT_ALT = 342,
            GLFW_KEY_RIGHT_SHIFT = 344, GLFW_KEY_RIGHT_CONTROL = 345, GLFW_KEY_RIGHT_ALT = 346;

    private GLFW() {}

    /** The button's state in the window: pressed while the host holds it, else released (0). */
    public static int glfwGetMouseButton(long window, int button) { return InputConstants.MOUSE_HELD.contains(button) ? GLFW_PRESS : 0; }
}
