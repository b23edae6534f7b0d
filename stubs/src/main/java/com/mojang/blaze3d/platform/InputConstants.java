// Stand-in for Mojang's Blaze3D (Minecraft's renderer): only the members this mod calls.
package com.mojang.blaze3d.platform;

public class InputConstants {

    public static class Key {
    }

    public enum Type {
        KEYSYM, MOUSE;
    }
}
