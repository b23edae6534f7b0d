// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundInitializeBorderPacket implements net.minecraft.network.protocol.Packet<Object> {
}
