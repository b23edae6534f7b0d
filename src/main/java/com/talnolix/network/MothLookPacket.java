package com.talnolix.network;

import com.talnolix.client.moth.MothClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the moth look {@code entityId} wears — its {@code kind} (0 none, 1
 * Earthwarden, 2 Radiant Queen) and the look's flag bits (each sent as a byte).
 */
public record MothLookPacket(int entityId, int kind, int flags) {

    /**
     * Kind and flags go out as single bytes; the flags are read back unsigned, so all eight bits
     * survive.
     */
    public static void encode(MothLookPacket p, FriendlyByteBuf buf) {
        buf.m_130130_(p.entityId);
        // Only the low eight bits are written. Kind is read back signed, so it must stay within
        // 0-127; the kinds 0-2 fit.
        buf.writeByte(p.kind);
        buf.writeByte(p.flags);
    }

    public static MothLookPacket decode(FriendlyByteBuf buf) {
        // Kind comes back signed and flags unsigned: a flags value of 200 survives as 200, while a
        // kind of 200 would read as -56.
        return new MothLookPacket(buf.m_130242_(), buf.readByte(), buf.readUnsignedByte());
    }

    public static void handle(MothLookPacket p, Supplier<NetworkEvent.Context> ctx) {
        // The client look code runs only on the client dist.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MothClient.onLook(p));
    }
}
