/*
 * Carries a trade request from a client. handle checks the sender and the amounts, then routes
 * OFFER to Trades.offer with both amounts and ACCEPT to Trades.accept.
 */
package com.talnolix.network;

import com.talnolix.economy.Trades;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client→server: offer a wallet level, or accept the current offer. */
public record TradeActionPacket(Op op, long coins, long marks) {

	public enum Op { OFFER, ACCEPT }

	public static void encode(TradeActionPacket m, FriendlyByteBuf buf) {
		buf.m_130068_(m.op);
		buf.m_130103_(m.coins);
		buf.m_130103_(m.marks);
	}

	public static TradeActionPacket decode(FriendlyByteBuf buf) {
		return new TradeActionPacket(buf.m_130066_(Op.class), buf.m_130258_(), buf.m_130258_());
	}

	public static void handle(TradeActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
		ServerPlayer sp = ctx.get().getSender();
		// Negative coins or marks drop the whole packet, even for ACCEPT, which ignores both
		// amounts.
		if (sp == null || msg.coins < 0 || msg.marks < 0) return;
		// A request the guard refuses is dropped silently, with no reply to the client.
		if (!PacketGuard.allow(sp, PacketGuard.Kind.SOUL_SEA)) return;
		switch (msg.op) {
			case OFFER -> Trades.offer(sp, msg.coins, msg.marks);
			case ACCEPT -> Trades.accept(sp);
		}
	}
}
