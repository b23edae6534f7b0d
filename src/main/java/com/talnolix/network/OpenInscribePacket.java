/*
 * Tells the client to open the inscribe screen with a level cap, a slot cap, a custom flag and a
 * message. The four fields go out and come back in the same order, and both sides pass the same
 * 128 for the message. The handler runs only on the client and passes the whole record to
 * InscribeScreen.onPacket.
 */
package com.talnolix.network;

import com.talnolix.client.InscribeScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: open the inscribe screen with these parameters. */
public record OpenInscribePacket(int maxLevel, int maxSlots, boolean custom, String message) {

    /**
     * Shorter form that fills in an empty message.
     */
    public OpenInscribePacket(int maxLevel, int maxSlots, boolean custom) {
        this(maxLevel, maxSlots, custom, "");
    }

    public static void encode(OpenInscribePacket m, FriendlyByteBuf buf) {
        buf.m_130130_(m.maxLevel);
        buf.m_130130_(m.maxSlots);
        buf.writeBoolean(m.custom);
        buf.m_130072_(m.message, 128);
    }

    public static OpenInscribePacket decode(FriendlyByteBuf buf) {
        return new OpenInscribePacket(buf.m_130242_(), buf.m_130242_(), buf.readBoolean(),
                buf.m_130136_(128));
    }

    public static void handle(OpenInscribePacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> InscribeScreen.onPacket(msg));
    }
}
