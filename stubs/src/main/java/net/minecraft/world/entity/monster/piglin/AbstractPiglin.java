// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster.piglin;

public abstract class AbstractPiglin extends net.minecraft.world.entity.monster.Monster {
}
