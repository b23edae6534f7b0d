/*
 * Turns one client request into either Unmaking.offer or Unmaking.confirm for the sending player,
 * chosen by the confirm flag. Both paths pass the same sender and guard checks.
 */
package com.talnolix.network;

import com.talnolix.memory.Unmaking;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client→server: request an {@link UnmakeOfferPacket} for a memory, or confirm one. */
public record UnmakePacket(boolean confirm, ResourceLocation id) {

	public static void encode(UnmakePacket msg, FriendlyByteBuf buf) {
		buf.writeBoolean(msg.confirm);
		buf.m_130085_(msg.id);
	}

	public static UnmakePacket decode(FriendlyByteBuf buf) {
		return new UnmakePacket(buf.readBoolean(), buf.m_130281_());
	}

	public static void handle(UnmakePacket msg, Supplier<NetworkEvent.Context> ctx) {
		ServerPlayer sp = ctx.get().getSender();
		// A missing sender or a refused guard check ends the request with no effect and no reply.
		if (sp != null && PacketGuard.allow(sp, PacketGuard.Kind.SOUL_SEA)) {
			if (msg.confirm) Unmaking.confirm(sp, msg.id); else Unmaking.offer(sp, msg.id);
		}
	}
}
