// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity;

public class SpawnPlacements {

    public enum Type {
        IN_WATER, ON_GROUND;
    }
}
