/*
 * Carries the player's yes-or-no answer to an aspect offer from client to server as one boolean.
 */
package com.talnolix.network;

import com.talnolix.worldboss.BossAspectOffer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: the player's answer to an aspect offer. */
public record AspectAnswerPacket(boolean accept) {
    public static void encode(AspectAnswerPacket m, FriendlyByteBuf buf) { buf.writeBoolean(m.accept); }
    public static AspectAnswerPacket decode(FriendlyByteBuf buf) { return new AspectAnswerPacket(buf.readBoolean()); }

    public static void handle(AspectAnswerPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sp = ctx.get().getSender();
        // A packet with no sender player, or one refused by PacketGuard under the SPELL kind, is
        // dropped without reply before BossAspectOffer sees it.
        if (sp != null && PacketGuard.allow(sp, PacketGuard.Kind.SPELL)) {
            BossAspectOffer.answer(sp, msg.accept);
        }
    }
}
