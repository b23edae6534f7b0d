/*
 * Tells the client to open AspectOfferScreen with the offered aspect and, when there is one, the
 * player's current aspect. The nullable current id is sent as a boolean flag, followed by the id
 * only when the flag is true.
 */
package com.talnolix.network;

import com.talnolix.client.AspectOfferScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Server → client: open the aspect offer screen. Carries the offered aspect's id and,
 * if the player has one, the current aspect's id.
 */
public record AspectOfferPacket(ResourceLocation aspect, @Nullable ResourceLocation current) {

    public static void encode(AspectOfferPacket m, FriendlyByteBuf buf) {
        buf.m_130085_(m.aspect);
        // Without this flag the reader could not tell whether an id follows. decode reads the
        // aspect, then the flag, in the same order.
        buf.writeBoolean(m.current != null);
        if (m.current != null) buf.m_130085_(m.current);
    }

    public static AspectOfferPacket decode(FriendlyByteBuf buf) {
        ResourceLocation aspect = buf.m_130281_();
        return new AspectOfferPacket(aspect, buf.readBoolean() ? buf.m_130281_() : null);
    }

    public static void handle(AspectOfferPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AspectOfferScreen.open(msg.aspect, msg.current));
    }

    /**
     * The explicit accessor carries the Nullable annotation onto the record's getter for current.
     */
    @Nullable
    public ResourceLocation current() {
        return current;
    }
}
