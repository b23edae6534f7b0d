// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core;

public class BlockPos extends net.minecraft.core.Vec3i {

    public static class MutableBlockPos extends net.minecraft.core.BlockPos {
    }
}
