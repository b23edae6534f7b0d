// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class EvokerFangs extends net.minecraft.world.entity.Entity {
}
