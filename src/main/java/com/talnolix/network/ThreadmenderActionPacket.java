/*
 * Carries a Threadmender action from client to server as a kind number, an index and a chosen
 * string, written and read in that order. After a sender check and a rate check under the SOUL_SEA
 * limit, all three fields go unchanged to Threadmending.fromClient. That method decides what each
 * kind means.
 */
package com.talnolix.network;

import com.talnolix.trait.Threadmending;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Several Threadmender actions in one record. The kind says what to do with the other two fields.
 */
public record ThreadmenderActionPacket(int kind, int index, String chosen) {

    public static void encode(ThreadmenderActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.kind);
        buf.m_130130_(msg.index);
        buf.m_130070_(msg.chosen);
    }

    public static ThreadmenderActionPacket decode(FriendlyByteBuf buf) {
        return new ThreadmenderActionPacket(buf.m_130242_(), buf.m_130242_(), buf.m_130277_());
    }

    public static void handle(ThreadmenderActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sp = ctx.get().getSender();
        if (sp == null) return;
        if (!PacketGuard.allow(sp, PacketGuard.Kind.SOUL_SEA)) return;
        Threadmending.fromClient(sp, msg.kind, msg.index, msg.chosen);
    }
}
