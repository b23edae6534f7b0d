/*
 * Carries a server snapshot for the Threadmender screen: current traits, the heritage, the traits
 * and heritages that can be picked, three costs and a legacy wait in seconds. encode writes it,
 * decode rebuilds it, and on the client side only, handle passes the record to
 * ThreadmenderScreen.show.
 */
package com.talnolix.network;

import com.talnolix.client.ThreadmenderScreen;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ThreadmenderStatePacket(List<ResourceLocation> traits, String heritage,
		List<ResourceLocation> choosable, List<ResourceLocation> heritages,
		int rerollCost, int chooseCost, int legacyCost, int legacyWaitSeconds) {

	/**
	 * The write order here is the wire format. decode reads the same fields in the same order, so
	 * any field that is added or moved must change in both methods.
	 */
	public static void encode(ThreadmenderStatePacket msg, FriendlyByteBuf buf) {
		buf.m_236828_(msg.traits, (b, id) -> b.m_130085_(id));
		buf.m_130070_(msg.heritage);
		buf.m_236828_(msg.choosable, (b, id) -> b.m_130085_(id));
		buf.m_236828_(msg.heritages, (b, id) -> b.m_130085_(id));
		buf.m_130130_(msg.rerollCost);
		buf.m_130130_(msg.chooseCost);
		buf.m_130130_(msg.legacyCost);
		buf.m_130130_(msg.legacyWaitSeconds);
	}

	public static ThreadmenderStatePacket decode(FriendlyByteBuf buf) {
		return new ThreadmenderStatePacket(buf.m_236845_(b -> b.m_130281_()), buf.m_130277_(),
				buf.m_236845_(b -> b.m_130281_()), buf.m_236845_(b -> b.m_130281_()),
				buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
	}

	public static void handle(ThreadmenderStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> ThreadmenderScreen.show(msg));
	}
}
