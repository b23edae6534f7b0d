// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.decoration;

public abstract class HangingEntity extends net.minecraft.world.entity.Entity {
}
