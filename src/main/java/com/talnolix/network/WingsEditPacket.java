/*
 * Takes a wing look edited on a client. If the sender passes the WINGS guard and has wings, it
 * stores the result of look.clean() for them through Wings.set.
 */
package com.talnolix.network;

import com.talnolix.wings.WingLook;
import com.talnolix.wings.Wings;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client→server: the owner's edited wing look (cleaned by the server before use). */
public record WingsEditPacket(WingLook look) {

	public static void encode(WingsEditPacket m, FriendlyByteBuf buf) {
		m.look.write(buf);
	}

	public static WingsEditPacket decode(FriendlyByteBuf buf) {
		return new WingsEditPacket(WingLook.read(buf));
	}

	public static void handle(WingsEditPacket msg, Supplier<NetworkEvent.Context> ctx) {
		ServerPlayer sp = ctx.get().getSender();
		if (!PacketGuard.allow(sp, PacketGuard.Kind.WINGS)) return;
		// An edit from a player without wings is dropped, so only players who already have wings
		// can change a look.
		if (!Wings.hasWings(sp)) return;
		Wings.set(sp, msg.look.clean());
	}
}
