// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world;

public abstract class BossEvent {

    public enum BossBarColor {
        BLUE, GREEN, PINK, PURPLE, RED, WHITE, YELLOW;
    }

    public enum BossBarOverlay {
        NOTCHED_10, NOTCHED_12, NOTCHED_20, NOTCHED_6, PROGRESS;
    }
}
