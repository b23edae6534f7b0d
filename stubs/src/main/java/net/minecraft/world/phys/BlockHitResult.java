// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.phys;

public class BlockHitResult extends net.minecraft.world.phys.HitResult {
}
