// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

/**
 * Typed Packet<Object> here; Minecraft's packet is a Packet<ClientGamePacketListener>.
 */
public class ClientboundSetActionBarTextPacket implements net.minecraft.network.protocol.Packet<Object> {
    private final Component text;
    public ClientboundSetActionBarTextPacket(Component text) { this.text = text; }
    public Component getText() { return text; }
}
