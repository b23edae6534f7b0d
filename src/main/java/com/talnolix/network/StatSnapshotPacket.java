/*
 * Delivers a StatSnapshot from server to client and leaves its wire form to StatSnapshot's own
 * encode and decode. On the client the snapshot is passed to ClientStatState.accept.
 */
package com.talnolix.network;

import com.talnolix.client.ClientStatState;
import com.talnolix.stats.StatSnapshot;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: here is what the panel should show right now. */
public record StatSnapshotPacket(StatSnapshot snapshot) {

    public static void encode(StatSnapshotPacket msg, FriendlyByteBuf buf) {
        msg.snapshot.encode(buf);
    }

    public static StatSnapshotPacket decode(FriendlyByteBuf buf) {
        return new StatSnapshotPacket(StatSnapshot.decode(buf));
    }

    public static void handle(StatSnapshotPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientStatState.accept(msg.snapshot));
        // This runs whether or not the client-only branch above ran.
        ctx.get().setPacketHandled(true);
    }
}
