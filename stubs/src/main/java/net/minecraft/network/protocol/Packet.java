// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.protocol;

/** A message from one side to the other, handled by a listener of type T. */
public interface Packet<T> {
}
