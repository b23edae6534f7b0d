/*
 * Tells a client to show a gate popup. kind picks OPEN, CLOSING or CLOSED and is sent along with
 * an eligibility flag and a day count. The client hands the whole record to ClientPopup.show on
 * the main thread.
 */
package com.talnolix.rift.net;

import com.talnolix.rift.client.ClientPopup;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Tells the client about Rift Gate events: opening, closing, or closure. */
public record GatePopup(int kind, boolean eligible, int days) {

    public static final int OPEN = 0, CLOSING = 1, CLOSED = 2;

    /**
     * Fields go out as kind, then eligible, then days, and decode reads them in that same order.
     * Reordering only one side would misread every field after the change.
     */
    public static void encode(GatePopup msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.kind);
        buf.writeBoolean(msg.eligible);
        buf.m_130130_(msg.days);
    }

    public static GatePopup decode(FriendlyByteBuf buf) {
        return new GatePopup(buf.readByte(), buf.readBoolean(), buf.m_130242_());
    }

    /**
     * The work is queued onto the main thread and runs only on a client, so it has no effect if it
     * reaches a server.
     */
    public static void handle(GatePopup msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPopup.show(msg)));
        ctx.get().setPacketHandled(true);
    }
}
