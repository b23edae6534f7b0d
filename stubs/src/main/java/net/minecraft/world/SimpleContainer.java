// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world;

public class SimpleContainer implements net.minecraft.world.Container {
}
