// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster.hoglin;

public class Hoglin extends net.minecraft.world.entity.animal.Animal implements net.minecraft.world.entity.monster.Enemy {
}
