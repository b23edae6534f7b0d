/*
 * Carries a memory id, its display name and a list of text lines to the client, where
 * UnmakeConfirm.open receives the whole record.
 */
package com.talnolix.network;

import com.talnolix.client.UnmakeConfirm;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server→client: ask the player to confirm removing one memory. */
public record UnmakeOfferPacket(ResourceLocation id, Component name, List<Component> lines) {

	public static void encode(UnmakeOfferPacket msg, FriendlyByteBuf buf) {
		buf.m_130085_(msg.id);
		buf.m_130083_(msg.name);
		buf.m_236828_(msg.lines, (b, line) -> b.m_130083_(line));
	}

	public static UnmakeOfferPacket decode(FriendlyByteBuf buf) {
		// id and name are read into locals first so the order of reads is plain: id, name, then
		// the line list, matching encode.
		ResourceLocation id = buf.m_130281_();
		Component name = buf.m_130238_();
		return new UnmakeOfferPacket(id, name, buf.m_236845_(b -> b.m_130238_()));
	}

	/**
	 * This runs only on a client. On a dedicated server the handler does nothing.
	 */
	public static void handle(UnmakeOfferPacket msg, Supplier<NetworkEvent.Context> ctx) {
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> UnmakeConfirm.open(msg));
	}
}
