/*
 * Sends a player's yes or no on one call, named by a long id, from client to server.
 */
package com.talnolix.network;

import com.talnolix.nightmare.second.NightmareCall;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: the player joins or declines the Second Nightmare call {@code id}. */
public record NightmareAnswerPacket(long id, boolean accept) {
    /**
     * A long then a boolean; decode reads them back in this same order.
     */
    public static void encode(NightmareAnswerPacket m, FriendlyByteBuf buf) {
        buf.writeLong(m.id);
        buf.writeBoolean(m.accept);
    }

    public static NightmareAnswerPacket decode(FriendlyByteBuf buf) {
        return new NightmareAnswerPacket(buf.readLong(), buf.readBoolean());
    }

    public static void handle(NightmareAnswerPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Null when no sending player is attached; such messages are dropped.
        ServerPlayer sp = ctx.get().getSender();
        // The answer only goes through when PacketGuard.allow passes for the SPELL kind.
        if (sp != null && PacketGuard.allow(sp, PacketGuard.Kind.SPELL)) {
            NightmareCall.answer(sp, msg.id, msg.accept);
        }
    }
}
