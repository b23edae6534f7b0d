// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.decoration;

public class ArmorStand extends net.minecraft.world.entity.LivingEntity {
}
