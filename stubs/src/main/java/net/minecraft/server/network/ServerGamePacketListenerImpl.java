// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection: packets sent to its client are kept in order; teleports move the player. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer f_9743_;                                                    // player
    private final MinecraftServer server;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) { this.server = server; this.f_9743_ = player; }

    public void m_9829_(Packet<?> packet) { sent.add(packet); }                           // send
    /** Every packet sent so far, oldest first (the host's client view reads them). */
    public List<Packet<?>> sentPackets() { return sent; }

    public void m_9774_(double x, double y, double z, float yRot, float xRot) {           // teleport
        // No position packet is sent here, unlike the game.
        f_9743_.m_19890_(x, y, z, yRot, xRot);
    }
}
