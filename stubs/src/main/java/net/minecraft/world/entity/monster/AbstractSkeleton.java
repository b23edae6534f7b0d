// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

public abstract class AbstractSkeleton extends net.minecraft.world.entity.monster.Monster implements net.minecraft.world.entity.monster.RangedAttackMob {
}
