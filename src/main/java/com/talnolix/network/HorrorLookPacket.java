/*
 * Tells clients which horror body and scale to show for a player identified by UUID. The body id
 * is optional and travels behind a presence flag. decode reads the fields back in encode's order,
 * and handle forwards the packet to ClientPacketHandler only on the client dist.
 */
package com.talnolix.network;

import com.talnolix.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Server → client: the horror look ({@code body} and {@code scale}) to give {@code player}.
 * {@code body} may be {@code null}.
 *
 * <p>Client-only: handled by {@code ClientPacketHandler}.
 */
public record HorrorLookPacket(UUID player, @Nullable ResourceLocation body, float scale) {

    public static void encode(HorrorLookPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.player);
        // Without this flag, decode could not tell whether an id follows. It reads the flag before
        // deciding.
        buf.writeBoolean(msg.body != null);
        if (msg.body != null) buf.m_130085_(msg.body);
        // Scale comes after the optional body, so decode must read it last.
        buf.writeFloat(msg.scale);
    }

    public static HorrorLookPacket decode(FriendlyByteBuf buf) {
        UUID player = buf.m_130259_();
        ResourceLocation body = buf.readBoolean() ? buf.m_130281_() : null;
        return new HorrorLookPacket(player, body, buf.readFloat());
    }

    public static void handle(HorrorLookPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleHorrorLook(msg));
    }
}
