/*
 * Adds, updates or removes one client waypoint by its string id. WaypointClient.onPacket receives
 * each decoded record.
 */
package com.talnolix.network;

import com.talnolix.client.WaypointClient;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server→client waypoint update. {@link #show} false = remove the waypoint with this id.
 */
public record WaypointPacket(String id, boolean show, ResourceLocation dim, BlockPos pos,
                             String label, int color) {

	/**
	 * Builds a removal message for id. encode sends only the id and the false flag for it, so the
	 * other values never reach the client.
	 */
	public static WaypointPacket hide(String id) {
		return new WaypointPacket(id, false, new ResourceLocation("minecraft", "overworld"),
				BlockPos.f_121853_, "", 0);
	}

	public static void encode(WaypointPacket msg, FriendlyByteBuf buf) {
		// The 64 and 128 limits here must match the ones decode passes when reading the id and the
		// label.
		buf.m_130072_(msg.id, 64);
		buf.writeBoolean(msg.show);
		if (!msg.show) return;
		buf.m_130085_(msg.dim);
		buf.m_130064_(msg.pos);
		buf.m_130072_(msg.label, 128);
		buf.writeInt(msg.color);
	}

	public static WaypointPacket decode(FriendlyByteBuf buf) {
		String id = buf.m_130136_(64);
		// When the flag is false nothing more was written, so decode rebuilds the message with
		// hide instead of reading further.
		if (!buf.readBoolean()) return hide(id);
		return new WaypointPacket(id, true, buf.m_130281_(), buf.m_130135_(),
				buf.m_130136_(128), buf.readInt());
	}

	public static void handle(WaypointPacket msg, Supplier<NetworkEvent.Context> ctx) {
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> WaypointClient.onPacket(msg));
	}
}
