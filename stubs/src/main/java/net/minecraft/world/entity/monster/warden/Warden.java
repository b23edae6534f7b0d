// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster.warden;

public class Warden extends net.minecraft.world.entity.monster.Monster {
}
