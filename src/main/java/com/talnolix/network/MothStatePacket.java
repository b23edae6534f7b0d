package com.talnolix.network;

import com.talnolix.client.moth.MothClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the moth HUD for the player alone — the aspect {@code kind} (0 none, 1
 * Earthwarden, 2 Radiant Queen), radiance and wing (0-100), the countdown in seconds, the HUD
 * flag bits and the Earthwarden's stage (0 larva, 1 cocoon, 2 imago). A record, so the server
 * can compare it with the last one sent.
 */
public record MothStatePacket(int kind, int radiance, int wing, int seconds, int flags, int stage) {

    /**
     * Field order must match the constructor argument order used in decode.
     */
    public static void encode(MothStatePacket p, FriendlyByteBuf buf) {
        // Six ints go out in a fixed order. Adding a field means changing encode, decode and
        // PROTOCOL together.
        buf.m_130130_(p.kind);
        buf.m_130130_(p.radiance);
        buf.m_130130_(p.wing);
        buf.m_130130_(p.seconds);
        buf.m_130130_(p.flags);
        buf.m_130130_(p.stage);
    }

    /**
     * Arguments are evaluated left to right, so each value lands in the field encode wrote it
     * from.
     */
    public static MothStatePacket decode(FriendlyByteBuf buf) {
        return new MothStatePacket(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(MothStatePacket p, Supplier<NetworkEvent.Context> ctx) {
        // The HUD update runs only on the client dist, through MothClient.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MothClient.onState(p));
    }
}
