// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core;

public enum Direction implements net.minecraft.util.StringRepresentable {
    DOWN, EAST, NORTH, SOUTH, UP, WEST;

    public enum Axis implements net.minecraft.util.StringRepresentable {
        X, Y, Z;
    }

    public enum Plane {
        HORIZONTAL;
    }
}
