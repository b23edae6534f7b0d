// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.projectile;

public abstract class AbstractHurtingProjectile extends net.minecraft.world.entity.projectile.Projectile {
}
