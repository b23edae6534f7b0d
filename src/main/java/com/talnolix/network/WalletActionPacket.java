/*
 * Handles currency-pane requests from a client. WITHDRAW takes an amount of one currency through
 * Wallet.withdraw, and DEPOSIT_ALL calls Wallet.depositAll. Each op can answer the player with a
 * gold translated message.
 */
package com.talnolix.network;

import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client→server: a currency-pane button. */
public record WalletActionPacket(Op op, Currency currency, long amount) {

	public enum Op { WITHDRAW, DEPOSIT_ALL }

	public static void encode(WalletActionPacket m, FriendlyByteBuf buf) {
		buf.m_130068_(m.op);
		buf.m_130068_(m.currency);
		buf.m_130103_(m.amount);
	}

	public static WalletActionPacket decode(FriendlyByteBuf buf) {
		return new WalletActionPacket(buf.m_130066_(Op.class), buf.m_130066_(Currency.class),
				buf.m_130258_());
	}

	public static void handle(WalletActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
		ServerPlayer sp = ctx.get().getSender();
		// A negative amount drops the packet for both ops, even though DEPOSIT_ALL never reads the
		// amount.
		if (sp == null || msg.amount < 0) return;
		if (!PacketGuard.allow(sp, PacketGuard.Kind.SOUL_SEA)) return;
		switch (msg.op) {
			case WITHDRAW -> {
				long n = Wallet.withdraw(sp, msg.currency, msg.amount);
				// The withdraw message is sent only when Wallet.withdraw returns more than 0. It
				// shows that returned count rather than the requested amount.
				if (n > 0)
					sp.m_5661_(Component.m_237110_("wallet.shadowslave.withdrawn", msg.currency.amount(n))
							.m_130940_(ChatFormatting.GOLD), true);
			}
			case DEPOSIT_ALL -> {
				long n = Wallet.depositAll(sp);
				// The deposit message is sent even when the deposited count is 0.
				sp.m_5661_(Component.m_237110_("wallet.shadowslave.deposited_all", n)
						.m_130940_(ChatFormatting.GOLD), true);
			}
		}
	}
}
