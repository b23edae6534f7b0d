/*
 * Wraps a single CompoundTag and, on the client only, forwards it to QuestTrackerOverlay.onState.
 */
package com.talnolix.network;

import com.talnolix.client.QuestTrackerOverlay;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server→client: the tracker snapshot. */
public record TrackerPacket(CompoundTag data) {
	public static void encode(TrackerPacket m, FriendlyByteBuf buf) { buf.m_130079_(m.data); }
	public static TrackerPacket decode(FriendlyByteBuf buf) {
		CompoundTag t = buf.m_130260_();
		// A null tag read from the buffer becomes an empty CompoundTag, so neither the record nor
		// onState ever sees null data.
		return new TrackerPacket(t == null ? new CompoundTag() : t);
	}
	public static void handle(TrackerPacket m, Supplier<NetworkEvent.Context> c) {
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> QuestTrackerOverlay.onState(m.data));
	}
}
