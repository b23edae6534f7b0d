/*
 * Sends a single integer fullness value from server to client. handle passes it to FullnessClient
 * only when running on the client dist, so the client-only class is never touched on a dedicated
 * server.
 */
package com.talnolix.network;

import com.talnolix.client.FullnessClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: set the local player's fullness value. */
public record FullnessPacket(int value) {
    public static void encode(FullnessPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.value);
    }

    public static FullnessPacket decode(FriendlyByteBuf buf) {
        return new FullnessPacket(buf.m_130242_());
    }

    public static void handle(FullnessPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> FullnessClient.set(msg.value));
    }
}
