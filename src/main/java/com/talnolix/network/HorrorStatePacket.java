/*
 * Sends the player's horror status values from server to client in one message. It writes three
 * ints, a float and two flags in a fixed order, and handle passes the whole record to
 * ClientPacketHandler only on the client dist.
 */
package com.talnolix.network;

import com.talnolix.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the player's horror status state — static ticks remaining, deafness
 *  ticks remaining, curse seconds left, fog density, and the haze and crawl flags. */
public record HorrorStatePacket(int staticTicks, int deafTicks, int curseSeconds, float fog,
                                boolean haze, boolean crawl) {

    public static void encode(HorrorStatePacket msg, FriendlyByteBuf buf) {
        // The write order must match decode's constructor arguments exactly. The three ints share
        // one encoding, so swapping two of them would read back wrong values without any error.
        buf.m_130130_(msg.staticTicks);
        buf.m_130130_(msg.deafTicks);
        buf.m_130130_(msg.curseSeconds);
        buf.writeFloat(msg.fog);
        buf.writeBoolean(msg.haze);
        buf.writeBoolean(msg.crawl);
    }

    public static HorrorStatePacket decode(FriendlyByteBuf buf) {
        return new HorrorStatePacket(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.readFloat(), buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(HorrorStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleHorrorState(msg));
    }
}
