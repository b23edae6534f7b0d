// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.pathfinder;

public enum BlockPathTypes {
    DAMAGE_FIRE, DANGER_FIRE, LAVA, WATER;
}
