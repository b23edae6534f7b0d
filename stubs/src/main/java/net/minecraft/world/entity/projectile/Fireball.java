// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.projectile;

public abstract class Fireball extends net.minecraft.world.entity.projectile.AbstractHurtingProjectile {
}
