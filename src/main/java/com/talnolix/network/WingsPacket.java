/*
 * Carries one entity's wing visibility and look to clients, where WingsClient.onPacket applies the
 * decoded record.
 */
package com.talnolix.network;

import com.talnolix.client.wings.WingsClient;
import com.talnolix.wings.WingLook;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server→client wing state for rendering: visibility and the look of an entity's wings.
 */
public record WingsPacket(int entityId, boolean shown, WingLook look) {

	/**
	 * encode and decode keep the same order: entityId, then shown, then the look.
	 */
	public static void encode(WingsPacket msg, FriendlyByteBuf buf) {
		buf.m_130130_(msg.entityId);
		buf.writeBoolean(msg.shown);
		// The look is written even when shown is false, so decode always reads it back through
		// WingLook.read.
		msg.look.write(buf);
	}

	public static WingsPacket decode(FriendlyByteBuf buf) {
		return new WingsPacket(buf.m_130242_(), buf.readBoolean(), WingLook.read(buf));
	}

	public static void handle(WingsPacket msg, Supplier<NetworkEvent.Context> ctx) {
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> WingsClient.onPacket(msg));
	}
}
