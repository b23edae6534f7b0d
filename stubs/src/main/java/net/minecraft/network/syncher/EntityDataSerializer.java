// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
