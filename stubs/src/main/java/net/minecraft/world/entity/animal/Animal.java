// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.animal;

public abstract class Animal extends net.minecraft.world.entity.AgeableMob {
}
