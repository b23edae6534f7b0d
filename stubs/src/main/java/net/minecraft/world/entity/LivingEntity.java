// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity;

public abstract class LivingEntity extends net.minecraft.world.entity.Entity {
}
