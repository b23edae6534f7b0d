// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.player;

public class Inventory implements net.minecraft.world.Container {
}
