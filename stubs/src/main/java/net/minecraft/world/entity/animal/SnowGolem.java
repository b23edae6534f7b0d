// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.animal;

public class SnowGolem extends net.minecraft.world.entity.animal.AbstractGolem implements net.minecraft.world.entity.monster.RangedAttackMob {
}
