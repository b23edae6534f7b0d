// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

public class Phantom extends net.minecraft.world.entity.FlyingMob implements net.minecraft.world.entity.monster.Enemy {
}
