/*
 * Copies a player's soul data tag and capacity from server to client, where
 * ClientPacketHandler.handleSoulSync receives them. The tag is written before the capacity and
 * read back in that order.
 */
package com.talnolix.network;

import com.talnolix.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client copy of a player's soul data and capacity. */
public record SyncSoulDataPacket(CompoundTag data, int capacity) {

    public static void encode(SyncSoulDataPacket msg, FriendlyByteBuf buf) {
        buf.m_130079_(msg.data);
        buf.m_130130_(msg.capacity);
    }

    public static SyncSoulDataPacket decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.m_130260_();
        int capacity = buf.m_130242_();
        // A null tag read from the buffer becomes an empty tag, so this decode path always hands
        // the client a tag.
        return new SyncSoulDataPacket(tag == null ? new CompoundTag() : tag, capacity);
    }

    public static void handle(SyncSoulDataPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor keeps the client-only class off the dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleSoulSync(msg.data, msg.capacity));
    }
}
