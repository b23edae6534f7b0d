package com.talnolix.network;

import com.talnolix.memory.EchoFeeding;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: feed something to a target. Two modes on one wire:
 * {@code echo=false} feeds a memory ({@link com.talnolix.memory.EchoFeeding#feedMemory}),
 * {@code index} unused; {@code echo=true} feeds echo {@code index}
 * ({@link com.talnolix.memory.EchoFeeding#feedEcho}). Target and index must be 0-255.
 */
public record EchoFeedPacket(int target, boolean echo, int index, ResourceLocation id) {
    public static EchoFeedPacket memory(int target, ResourceLocation memory) {
        // Memory mode always sends index 0, which the handler ignores.
        return new EchoFeedPacket(target, false, 0, memory);
    }

    public static EchoFeedPacket echo(int target, int index, ResourceLocation type) {
        return new EchoFeedPacket(target, true, index, type);
    }

    public static void encode(EchoFeedPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.target);
        buf.writeBoolean(msg.echo);
        buf.m_130130_(msg.index);
        buf.m_130085_(msg.id);
    }

    public static EchoFeedPacket decode(FriendlyByteBuf buf) {
        return new EchoFeedPacket(buf.m_130242_(), buf.readBoolean(), buf.m_130242_(), buf.m_130281_());
    }

    public static void handle(EchoFeedPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sp = ctx.get().getSender();
        // Target and index are checked against 0 to 255 before rate limiting, and out-of-range
        // packets are dropped without a reply.
        if (sp == null || msg.target < 0 || msg.target > 0xFF || msg.index < 0 || msg.index > 0xFF
                || !PacketGuard.allow(sp, PacketGuard.Kind.SOUL_SEA)) return;
        if (msg.echo) {
            EchoFeeding.feedEcho(sp, msg.target, msg.index, msg.id);
        } else {
            EchoFeeding.feedMemory(sp, msg.target, msg.id);
        }
    }
}
