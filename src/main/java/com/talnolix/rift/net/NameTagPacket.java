/*
 * Sends one player's UUID and a name key to clients, which store the pair through
 * ClientNameTags.set on the main thread.
 */
package com.talnolix.rift.net;

import com.talnolix.rift.client.ClientNameTags;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** A player's name key, sent to clients. */
public record NameTagPacket(UUID player, String nameKey) {

    /**
     * The UUID goes first and the key second in both methods, and the 128 passed here is the same
     * 128 that decode uses.
     */
    public static void encode(NameTagPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.player);
        buf.m_130072_(msg.nameKey, 128);
    }

    public static NameTagPacket decode(FriendlyByteBuf buf) {
        return new NameTagPacket(buf.m_130259_(), buf.m_130136_(128));
    }

    /**
     * handle only queues the work and marks the packet handled; the store itself happens later, on
     * the client main thread.
     */
    public static void handle(NameTagPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientNameTags.set(msg.player, msg.nameKey)));
        ctx.get().setPacketHandled(true);
    }
}
