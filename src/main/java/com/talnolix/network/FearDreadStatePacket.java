package com.talnolix.network;

import com.talnolix.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: per-player dread, fear, phase, days left, haunt and countdown flag
 * for the UI. Dread, fear, phase and haunt are sent as single bytes.
 */
public record FearDreadStatePacket(int dread, int fear, int phase, int daysLeft, int haunt, boolean countdown) {
    /** Haunt value when there is none. */
    public static final int NO_HAUNT = -1;
    public static final int PHASE_OFF = 0;
    public static final int PHASE_STALKING = 1;
    public static final int PHASE_STRIKE = 2;
    public static final int PHASE_SLEEPING = 3;

    public static void encode(FearDreadStatePacket msg, FriendlyByteBuf buf) {
        // Single bytes hold only -128 to 127, and decode reads them back signed, so NO_HAUNT
        // survives as -1 while values over 127 come back negative.
        buf.writeByte(msg.dread);
        buf.writeByte(msg.fear);
        buf.writeByte(msg.phase);
        // Days left is a variable-length int, so it is not limited to a byte.
        buf.m_130130_(msg.daysLeft);
        buf.writeByte(msg.haunt);
        buf.writeBoolean(msg.countdown);
    }

    public static FearDreadStatePacket decode(FriendlyByteBuf buf) {
        return new FearDreadStatePacket(buf.readByte(), buf.readByte(), buf.readByte(),
                buf.m_130242_(), buf.readByte(), buf.readBoolean());
    }

    public static void handle(FearDreadStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleFearDread(msg));
    }
}
