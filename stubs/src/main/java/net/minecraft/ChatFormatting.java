// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft;

public enum ChatFormatting {
    AQUA, BLACK, BLUE, BOLD, DARK_AQUA, DARK_BLUE, DARK_GRAY, DARK_GREEN, DARK_PURPLE, DARK_RED, GOLD, GRAY, GREEN, ITALIC, LIGHT_PURPLE, OBFUSCATED, RED, WHITE, YELLOW;
}
