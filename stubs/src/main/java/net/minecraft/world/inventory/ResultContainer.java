// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.inventory;

public class ResultContainer implements net.minecraft.world.Container {
}
