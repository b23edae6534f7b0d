// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

public enum DyeColor implements net.minecraft.util.StringRepresentable {
    BLACK, BLUE, CYAN, GRAY, GREEN, LIGHT_BLUE, MAGENTA, ORANGE, PURPLE, RED, WHITE, YELLOW;
}
