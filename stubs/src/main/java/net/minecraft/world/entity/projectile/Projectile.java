// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.projectile;

public abstract class Projectile extends net.minecraft.world.entity.Entity {
}
