// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class Arrow extends net.minecraft.world.entity.projectile.AbstractArrow {
}
