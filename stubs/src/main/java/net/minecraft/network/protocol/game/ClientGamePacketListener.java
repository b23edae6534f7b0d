// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.protocol.game;

/** The client's handler of game packets; named by the entity spawn packet's type. */
public interface ClientGamePacketListener {
}
