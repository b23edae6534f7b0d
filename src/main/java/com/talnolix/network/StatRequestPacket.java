package com.talnolix.network;

import com.talnolix.stats.StatSnapshotBuilder;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: build a stat snapshot for the sender. No payload — the server answers
 *  with the sending player's own state. */
public record StatRequestPacket() {

    /**
     * Empty payload; the request itself is the message.
     */
    public static void encode(StatRequestPacket msg, FriendlyByteBuf buf) {}

    public static StatRequestPacket decode(FriendlyByteBuf buf) {
        return new StatRequestPacket();
    }

    public static void handle(StatRequestPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sp = ctx.get().getSender();
        // Rate-limited under SOUL_SEA; a dropped request gets no reply.
        if (sp != null && PacketGuard.allow(sp, PacketGuard.Kind.SOUL_SEA)) {
            // The snapshot goes back only to the sender.
            ModNetwork.sendToPlayer(
                    new StatSnapshotPacket(StatSnapshotBuilder.build(sp)), sp);
        }
        // Marked handled even when the request was dropped.
        ctx.get().setPacketHandled(true);
    }
}
