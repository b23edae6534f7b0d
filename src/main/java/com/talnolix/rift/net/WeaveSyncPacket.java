/*
 * Sends the player's weaving state to the client as a compound tag, plus an open value telling the
 * client whether to open the screen. ClientWeave.apply receives the whole record on the client
 * main thread.
 */
package com.talnolix.rift.net;

import com.talnolix.rift.client.ClientWeave;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** The player's weaving state, with a flag telling the client whether to open the screen. */
public record WeaveSyncPacket(CompoundTag state, int open) {

    /**
     * The state goes first and the open byte second, matching decode. open is read back as a
     * signed byte, so values such as -1 and 1 arrive unchanged.
     */
    public static void encode(WeaveSyncPacket msg, FriendlyByteBuf buf) {
        buf.m_130079_(msg.state);
        buf.writeByte(msg.open);
    }

    public static WeaveSyncPacket decode(FriendlyByteBuf buf) {
        CompoundTag state = buf.m_130260_();
        // A null tag from the read becomes an empty CompoundTag, so the client always receives a
        // state object.
        return new WeaveSyncPacket(state == null ? new CompoundTag() : state, buf.readByte());
    }

    public static void handle(WeaveSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientWeave.apply(msg)));
        ctx.get().setPacketHandled(true);
    }
}
