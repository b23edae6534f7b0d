/*
 * Tells a client to act on a named music event, with an action of START, STOP or STING. The client
 * passes the whole record to ClientMusic.handle on the main thread. encode writes the event and
 * then the action, and decode reads them back in that order.
 */
package com.talnolix.rift.net;

import com.talnolix.rift.client.ClientMusic;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Tells a client to start or stop boss music, or to play a sting. */
public record BossMusicPacket(String event, int action) {

    /**
     * Action codes go out as one byte and come back signed, so any new code must stay below 128 to
     * arrive unchanged.
     */
    public static final int START = 0, STOP = 1, STING = 2;

    public static void encode(BossMusicPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.event);
        buf.writeByte(msg.action);
    }

    public static BossMusicPacket decode(FriendlyByteBuf buf) {
        return new BossMusicPacket(buf.m_130136_(64), buf.readByte());
    }

    public static void handle(BossMusicPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs the inner supplier only on a client, so a server that receives this
        // packet does nothing.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientMusic.handle(msg)));
        ctx.get().setPacketHandled(true);
    }
}
