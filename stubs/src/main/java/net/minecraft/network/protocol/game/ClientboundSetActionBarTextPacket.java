// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetActionBarTextPacket implements net.minecraft.network.protocol.Packet<Object> {
}
