// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

public class Witch extends net.minecraft.world.entity.raid.Raider implements net.minecraft.world.entity.monster.RangedAttackMob {
}
