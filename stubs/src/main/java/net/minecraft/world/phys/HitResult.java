// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.phys;

public abstract class HitResult {

    public enum Type {
        BLOCK, MISS;
    }
}
