// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.gui.overlay;

public enum VanillaGuiOverlay {
    AIR_LEVEL, ARMOR_LEVEL, EXPERIENCE_BAR, FOOD_LEVEL, HOTBAR, MOUNT_HEALTH, PLAYER_HEALTH;
}
