/*
 * Sends both sides' coin and mark offers and both acceptance flags to a client, which passes the
 * decoded record to TradeScreen.onState. encode writes the four longs and then the two booleans,
 * and decode reads them back in exactly that order.
 */
package com.talnolix.network;

import com.talnolix.client.TradeScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server→client: the trade screen's state (both offers, acceptance). */
public record TradeStatePacket(long myCoins, long myMarks,
                               long theirCoins, long theirMarks,
                               boolean mineAccepted, boolean theirsAccepted) {

	public static void encode(TradeStatePacket m, FriendlyByteBuf buf) {
		buf.m_130103_(m.myCoins);
		buf.m_130103_(m.myMarks);
		buf.m_130103_(m.theirCoins);
		buf.m_130103_(m.theirMarks);
		buf.writeBoolean(m.mineAccepted);
		buf.writeBoolean(m.theirsAccepted);
	}

	/**
	 * Java evaluates constructor arguments left to right, so these reads line up with the record's
	 * component order and with encode.
	 */
	public static TradeStatePacket decode(FriendlyByteBuf buf) {
		return new TradeStatePacket(buf.m_130258_(), buf.m_130258_(), buf.m_130258_(),
				buf.m_130258_(), buf.readBoolean(), buf.readBoolean());
	}

	public static void handle(TradeStatePacket m, Supplier<NetworkEvent.Context> ctx) {
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> TradeScreen.onState(m));
	}
}
