// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends java.lang.Comparable<T>> {
}
