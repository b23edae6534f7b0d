// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.protocol.game;

/**
 * Typed Packet<Object> here; Minecraft's packet is a Packet<ClientGamePacketListener>.
 */
public class ClientboundSetTitlesAnimationPacket implements net.minecraft.network.protocol.Packet<Object> {
    private final int fadeIn, stay, fadeOut;
    public ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) { this.fadeIn = fadeIn; this.stay = stay; this.fadeOut = fadeOut; }
    public int getFadeIn() { return fadeIn; }
    public int getStay() { return stay; }
    public int getFadeOut() { return fadeOut; }
}
