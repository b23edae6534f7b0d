// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.raid;

public abstract class Raider extends net.minecraft.world.entity.monster.PatrollingMonster {
}
