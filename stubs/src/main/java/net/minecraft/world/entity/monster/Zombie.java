// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

public class Zombie extends net.minecraft.world.entity.monster.Monster {
}
