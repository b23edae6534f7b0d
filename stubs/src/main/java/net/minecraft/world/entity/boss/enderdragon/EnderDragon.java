// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.boss.enderdragon;

public class EnderDragon extends net.minecraft.world.entity.Mob implements net.minecraft.world.entity.monster.Enemy {
}
